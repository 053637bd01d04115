/*
 * Sends plain HTTP GETs for update checks and returns a response whose close disconnects the
 * underlying connection.
 */
package net.peltetec.client.service.update

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Production [UpdateHttp] over [HttpURLConnection] (no automatic redirects). */
object HttpUpdateTransport : UpdateHttp {
    // Product name only, without a version.
    const val USER_AGENT = "pelteTec"

    override fun get(url: String): UpdateResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Connecting and reading each give up after 15 seconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // A redirect comes back as its own status code instead of being followed.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", USER_AGENT)
        return try {
            val code = connection.responseCode
            val length = connection.contentLengthLong
            // Only a 200 exposes the body; any other status gets an empty stream, so the caller
            // never reads an error page.
            val stream = if (code == HttpURLConnection.HTTP_OK) connection.inputStream else emptyInput()
            UpdateResponse(code, length, stream, onClose = { connection.disconnect() })
        } catch (error: Exception) {
            // On failure the connection is released here, because no UpdateResponse exists whose
            // close would do it.
            connection.disconnect()
            throw error
        }
    }

    private fun emptyInput(): InputStream = ByteArrayInputStream(ByteArray(0))
}
