package net.peltetec.client.service.keys

/**
 * The launch-stable replacement decision, with no Android types.
 * An absent slot creates; a gone hardware entry replaces at any time; a failed entry is replaced
 * only once a prior launch explicitly noted failure, and otherwise refuses this whole launch.
 */
object DeviceKeyPolicy {
    fun decide(stored: StoredKey, notedLaunch: String?, launch: String): DeviceKeyDecision = when (stored) {
        StoredKey.USABLE -> DeviceKeyDecision.USE_EXISTING
        StoredKey.ABSENT -> DeviceKeyDecision.CREATE
        StoredKey.GONE -> DeviceKeyDecision.REPLACE
        // A note written by this launch, or no note yet, refuses. Only a note left by an earlier
        // launch allows replacing a failed entry.
        StoredKey.UNUSABLE -> when (notedLaunch) {
            launch -> DeviceKeyDecision.REFUSE_THIS_LAUNCH
            null -> DeviceKeyDecision.REFUSE_THIS_LAUNCH
            else -> DeviceKeyDecision.REPLACE
        }
    }
}
