package net.peltetec.client.service

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException

/** Writes a received photo into the phone's shared Pictures/pelteTec album. */
class PhotoSaver(
    private val resolver: ContentResolver,
    private val collection: Uri = MediaStore.Images.Media.getContentUri(
        MediaStore.VOLUME_EXTERNAL_PRIMARY,
    ),
) {
    /** @param blocked checked before the insert and again before the photo is published; a
     *  refused or failed write is deleted.
     *  @return true if the photo was saved. */
    fun save(
        data: ByteArray,
        name: String = "Photo.jpg",
        mime: String = "image/jpeg",
        blocked: () -> Boolean = { false },
    ): Boolean {
        // Checking first avoids creating a MediaStore entry that would only be deleted again.
        if (blocked()) return false
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/pelteTec")
            // The entry stays hidden from other apps until IS_PENDING is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = try {
            resolver.insert(collection, values)
        } catch (_: Exception) {
            null
        } ?: return false
        val saved = try {
            // A null stream is turned into an exception so it takes the same delete path as a
            // failed write.
            resolver.openOutputStream(uri, "w")?.use { it.write(data) } ?: throw IOException("no stream")
            // Blocking is checked again after the write, so a block that arrives mid-save still
            // discards the photo; publishing counts only if a row was updated.
            !blocked() &&
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null) > 0
        } catch (_: Exception) {
            false
        }
        // An unpublished entry is removed so no partial file remains.
        if (!saved) {
            try {
                resolver.delete(uri, null, null)
            } catch (_: Exception) {
            }
        }
        return saved
    }
}
