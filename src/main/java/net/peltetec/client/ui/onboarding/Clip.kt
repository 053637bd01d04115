package net.peltetec.client.ui.onboarding

/** What the clipboard is holding. */
sealed interface Clip {
    data object Empty : Clip
    data object TooLarge : Clip
    /**
     * A plain class, not data: two Texts with equal text compare unequal.
     */
    class Text(val text: String) : Clip
}
