package net.peltetec.client.service

/** What the UI should do after a contact card is scanned. */
sealed interface ScanDecision {
    /**
     * Add and AcceptsRequest carry no id; every other decision carries one.
     */
    data object Add : ScanDecision

    /** Accepts a pending request; [keysDiffer] tells whether the keys differ from those known. */
    data class AcceptsRequest(val keysDiffer: Boolean) : ScanDecision

    /** The scanned keys are the ones this contact already has. */
    data class SameKeys(val id: String) : ScanDecision

    /**
     * needsWarning is false here; only KeysDiffer, and AcceptsRequest with differing keys, require
     * a warning.
     */
    data class ConfirmsKeys(val id: String) : ScanDecision

    data class NewKemKey(val id: String) : ScanDecision

    /** The scanned keys differ from those known for this contact. */
    data class KeysDiffer(val id: String) : ScanDecision

    data class UpgradesPlaceholder(val id: String) : ScanDecision

    data class NewDeviceKey(val id: String) : ScanDecision

    /** True if the UI must show a warning first. */
    val needsWarning: Boolean
        get() = when (this) {
            is KeysDiffer -> true
            is AcceptsRequest -> keysDiffer
            else -> false
        }
}
