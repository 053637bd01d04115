package net.peltetec.client.service.media

/**
 * The core's verdict on media bytes, asked before any platform decoder touches them. Kinds are
 * the core's: 1 for a photo, 2 for anything else. Until [install] runs, and when the check
 * throws, every answer is no.
 */
object MediaGate {
    @Volatile
    private var check: ((kind: Int, data: ByteArray) -> Boolean)? = null

    fun install(check: (kind: Int, data: ByteArray) -> Boolean) {
        this.check = check
    }

    fun photo(data: ByteArray): Boolean = ask(1, data)

    fun voice(data: ByteArray): Boolean = ask(2, data)

    private fun ask(kind: Int, data: ByteArray): Boolean =
        try {
            check?.invoke(kind, data) ?: false
        } catch (e: Exception) {
            false
        }
}
