package net.peltetec.client.service

import net.peltetec.client.core.RelayPinInfo

/**
 * A relay's connection settings: its address, pin, pin version and strict flag.
 */
data class RelayPinSettings(
    val serverUrl: String,
    val pin: String?,
    val version: Long?,
    val strict: Boolean,
) {
    /** Redacted so the pin stays out of logs. */
    override fun toString(): String = "RelayPinSettings(redacted)"

    /** Takes the pin and version from [info], keeping the address and strict flag. */
    fun accepting(info: RelayPinInfo) =
        copy(pin = info.pin, version = info.version)

    /**
     * Whether these settings match [stored] in address, pin and strict flag;
     * the version is not compared.
     */
    fun enforces(stored: RelayPinSettings): Boolean =
        serverUrl == stored.serverUrl && pin == stored.pin && strict == stored.strict
}
