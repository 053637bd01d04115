/*
 * Maps integer connection codes 0 to 4 to named states, and from turns any other code into
 * DISCONNECTED.
 */
package net.peltetec.client.core

enum class ConnectionState(val code: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    RECONNECTING(3),
    ERROR(4);

    companion object {
        fun from(code: Int): ConnectionState =
            entries.firstOrNull { it.code == code } ?: DISCONNECTED
    }
}
