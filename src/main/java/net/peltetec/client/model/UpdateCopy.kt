/*
 * Plain string constants plus two builders that splice a caller's value into fixed text; nothing
 * here holds state or checks input, so callers pass ready-formatted values.
 */
package net.peltetec.client.model

/**
 * Text for the update dialog and the update settings.
 */
object UpdateCopy {
    const val title = "Update available"

    /**
     * The version is inserted unchanged, so "2.1" gives "Version 2.1 is ready."
     */
    fun body(version: String): String = "Version $version is ready."

    const val download = "Download and install"
    const val later = "Later"

    const val permission =
        "To install updates, allow pelteTec to install apps. pelteTec only installs its own updates, checked against the release signature."

    const val browser = "Download in browser instead"

    const val checkRow = "Check for updates"

    const val checking = "Checking…"
    const val upToDate = "Up to date"

    const val couldNotCheck = "Couldn't check for updates right now"

    const val failure = "The update couldn't be checked, so it wasn't installed."

    const val group = "Updates"
    const val autoTitle = "Check for updates automatically"

    const val autoFootnote =
        "Once a day, pelteTec asks updates.example whether a new version exists. " +
            "The request carries no account or contact details."

    /**
     * [percent] is not clamped or rounded, so 42 gives "Downloading… 42%" and out-of-range values
     * show as given.
     */
    fun downloading(percent: Int): String = "Downloading… $percent%"
}
