package net.peltetec.client.model

/**
 * Text shown when a file is blocked or refused, and for the photo preview setting.
 */
object FileSafetyCopy {
    /**
     * blocked* is for a file pelteTec didn't accept; sendRefused* is for one it refuses to send.
     */
    const val blockedTitle = "A file was blocked"
    const val blockedBody = "This kind of file can harm your phone, so pelteTec didn't accept it."

    const val sendRefusedTitle = "pelteTec doesn't send this kind of file"
    const val sendRefusedBody =
        "Apps, installers, scripts, web pages and documents with macros can harm " +
        "the other phone."

    const val photoPlaceholder = "Photo"
    const val tapToShow = "Tap to show"

    const val autoPreviewsTitle = "Show photo previews automatically"
    /**
     * The footnote explains the off state, since the title names the on state.
     */
    const val autoPreviewsFootnote =
        "When this is off, photos and voice notes aren't opened until you tap " +
        "them. This reduces what a harmful file could reach."
}
