/*
 * Holds a transport reply's status, length and body stream; closing it closes the body, then runs
 * the onClose hook.
 */
package net.peltetec.client.service.update

import java.io.Closeable
import java.io.InputStream

/** Antwort des Update-Transports: Status, Länge und Datenstrom. */
class UpdateResponse(
    val code: Int,
    val contentLength: Long,
    val body: InputStream,
    private val onClose: () -> Unit = {},
) : Closeable {
    override fun close() {
        // Exceptions from closing the body are swallowed so onClose still runs.
        try {
            body.close()
        } catch (_: Exception) {
        }
        onClose()
    }
}
