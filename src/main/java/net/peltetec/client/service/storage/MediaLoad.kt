/*
 * Outcome of a media load; Data keeps decrypted bytes out of toString.
 */
package net.peltetec.client.service.storage

sealed interface MediaLoad {
    class Data(val bytes: ByteArray) : MediaLoad {
        override fun toString(): String = "Data(redacted)"
    }
    data object Missing : MediaLoad
    data object Locked : MediaLoad
    data object Damaged : MediaLoad
}
