/*
 * Writes bytes to a content URI via ContentResolver, reporting success as true and any exception
 * as false.
 */
package net.peltetec.client.service

import android.content.ContentResolver
import android.net.Uri

import java.io.IOException

object FileExport {
  fun write(
    resolver: ContentResolver,
    uri: Uri,
    data: ByteArray,
  ): Boolean = try {
    // "wt" truncates any existing content before writing.
    val stream = resolver.openOutputStream(uri, "wt") ?: throw IOException("no stream")
    // use closes the stream even if write throws.
    stream.use { it.write(data) }
    true
  } catch (e: Exception) {
    false
  }
}
