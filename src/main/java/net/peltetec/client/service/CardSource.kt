package net.peltetec.client.service

// How a card arrived.
enum class CardSource {
    /**
     * Adding a value breaks every exhaustive `when` over this enum.
     */
    SCAN, PASTE
}
