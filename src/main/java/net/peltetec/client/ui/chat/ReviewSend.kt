package net.peltetec.client.ui.chat

/**
 * Whether a review sheet opened for [p] is still the active pick, and so may deliver.
 *
 * Resolving a sheet must not attach to whatever is pending by then, so the delivery is checked
 * against the very pick the sheet reviewed.
 */
object ReviewSend {
    /** `false` drops the delivery: the sheet's pick has since been replaced, or cleared. */
    fun accepts(current: Pending?, p: Pending): Boolean = current === p
}
