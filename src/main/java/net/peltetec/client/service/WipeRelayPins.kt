package net.peltetec.client.service

// Wipe step that clears the stored relay pins.
internal class WipeRelayPins(private val pinStore: RelayPinStore) : () -> Unit {
    /**
     * Returns nothing, so a failure can only surface as an exception.
     */
    override fun invoke() = pinStore.wipe()
}
