package net.peltetec.client.service

/**
 * Callers must test for None explicitly, because Unreadable is not a Record.
 */
sealed interface PendingRead {
    data class Record(val rotation: PendingRotation) : PendingRead
    data object None : PendingRead // no pending record at all
    data object Unreadable : PendingRead // record present but unparseable — never treat as None
}
