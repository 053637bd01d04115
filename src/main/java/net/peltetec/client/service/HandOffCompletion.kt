package net.peltetec.client.service

// Hands the result code to [completed] only if the epoch has not moved
// since the decision was made.
internal suspend fun SessionRecovery.handOffCompletion(
    decidedIn: Long,
    completed: suspend (rc: Int) -> Unit,
    rc: Int,
) {
    // A stale decision skips completed entirely, so the result code is dropped.
    if (epoch == decidedIn) completed(rc)
}
