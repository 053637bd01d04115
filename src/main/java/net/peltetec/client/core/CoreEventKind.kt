/*
 * Fourteen compile-time integer codes, numbered 1 to 14 without gaps, name event kinds; being
 * const, their values are inlined wherever they are used.
 */
package net.peltetec.client.core

/**
 * Numeric codes for the core's event kinds.
 */
object CoreEventKind {
    /**
     * Codes start at 1, so 0 matches no kind here.
     */
    const val MESSAGE = 1
    const val STATE = 2
    const val ERROR = 3
    const val CIRCUIT_ESTABLISHED = 4
    const val MESSAGE_DELIVERED = 5
    const val RECONNECT = 6
    const val PEER_KEY = 7
    const val MESSAGE_REQUEST = 8
    const val MESSAGE_RECEIPT = 9
    const val PEER_ROTATED = 10
    const val STATUS = 11
    const val FILE = 12
    const val TIMER_CHANGED = 13
    const val FILE_BLOCKED = 14
}
