/*
 * Turns a local file into an ACTION_SEND intent: FileProvider maps the file to a content URI, and
 * the intent carries that URI with a read grant.
 */
package net.peltetec.client.service

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import net.peltetec.client.model.FileMime
import java.io.File

/**
 * Builds outgoing share intents through FileProvider.
 */
object ShareIntents {
    private const val ANY = "application/octet-stream"
    /**
     * getUriForFile throws unless a FileProvider is registered under the package name plus this
     * suffix.
     */
    const val AUTHORITY_SUFFIX = ".share"

    fun forFile(context: Context, file: File, mime: String): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + AUTHORITY_SUFFIX,
            file,
        )

        return Intent(Intent.ACTION_SEND).apply {
            // An empty advisory type falls back to octet-stream, so the intent is never untyped.
            type = FileMime.advisory(mime).ifEmpty { ANY }
            putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData carries the read grant to the receiving app
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
