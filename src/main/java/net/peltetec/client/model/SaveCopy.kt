package net.peltetec.client.model

/**
 * Text for saving a copy of an attachment outside pelteTec.
 */
object SaveCopy {

    const val saveToFiles = "Save to Files"
    const val saveToPhotos = "Save to Photos"
    const val share = "Share…"

    const val photoSaved = "Saved to Photos"
    const val couldNotSave = "Couldn't save a copy"

    const val noticeTitle = "Saving a copy"

    /**
     * Names both the backup settings and the disappearing timer, because a saved copy is outside
     * pelteTec's storage and its timers.
     */
    const val notice =
        "Saved copies leave pelteTec's encrypted storage. They follow your Photos " +
            "and backup settings, and a disappearing-message timer won't delete them."

    const val dontShowAgain = "Don't show again"
    const val save = "Save"

    /** Settings label for the warning shown before saving a copy. */
    const val warnSetting = "Warn before saving copies"
}
