// Stands in for the phone's pickers (the photo picker, the documents app and its "save as"): the
// app asks one through an ActivityResult request (PickVisualMedia, GetContent, OpenDocument,
// CreateDocument), and [Picker.answer] gives the answer a person would pick there, a file on this
// machine, to the request the launcher names. Another package's provider serves it as a content
// URI, as the documents app's does.
//
// Left out: browsing, several files at once, a request cancelled by the person (a request stays
// pending until answered), and permissions on the URI (any reader may open it).
//
// Sources: compiled with the app's tests, like the launcher, which answers `pick FILE` with it.
package net.peltetec.client.stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

object Picker {
    /** The documents app's provider, a package other than the app's. */
    const val AUTHORITY = "com.android.externalstorage.documents"
    private const val PACKAGE = "com.android.externalstorage"

    /** What the app asks a picker for. */
    val ACTIONS = setOf(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT)

    /**
     * Answers [activity]'s picker [request] with [file]: the file to attach, or for a
     * document-create request the file the document is written to. Returns what was answered,
     * or why nothing was.
     */
    fun answer(activity: Activity, request: IntentForResult, file: File): String {
        val shadow = shadowOf(activity)
        val create = request.intent.action == Intent.ACTION_CREATE_DOCUMENT
        if (!create && !file.isFile) return "error: no file $file"
        install(activity)
        val uri = uriFor(file.absoluteFile)
        val result = Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, result)
        return "ok ${request.intent.action} $uri"
    }

    fun uriFor(file: File): Uri =
        Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(file.path).build()

    /** The provider, once per app: the resolver opens its URIs, the package manager names its package. */
    private fun install(activity: Activity) {
        val pm = activity.packageManager
        if (pm.resolveContentProvider(AUTHORITY, 0) != null) return
        val info = ProviderInfo().apply {
            authority = AUTHORITY
            packageName = PACKAGE
            name = PickedFiles::class.java.name
            exported = true
        }
        Robolectric.buildContentProvider(PickedFiles::class.java).create(info)
        shadowOf(pm).addOrUpdateProvider(info)
    }
}

/** Serves files by their path: name, size and type, read or written. */
class PickedFiles : ContentProvider() {
    private fun fileOf(uri: Uri) = File(uri.lastPathSegment ?: "/")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = fileOf(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String =
        URLConnection.guessContentTypeFromName(fileOf(uri).name) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri)
        if (mode.contains('w')) file.absoluteFile.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
