/*
 * Saves a chat message's attachment in one of three ways: by sharing it, by saving it to Photos,
 * or by exporting it to a document the user creates. request loads the payload on the io
 * dispatcher. It then either parks the payload in pending for a notice, which confirm or cancel
 * resolve, or performs the save at once. The FILES action spans two calls: perform keeps the
 * payload in exportPayload and asks the caller to create a document, and exported later writes the
 * bytes to the returned uri. Payloads are wiped once their path ends, and the blocked check is
 * repeated around each background step.
 */
package net.peltetec.client.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.FileExport
import net.peltetec.client.service.MediaSaving
import net.peltetec.client.service.PhotoSaver
import net.peltetec.client.service.SaveAction
import net.peltetec.client.service.SaveLoad
import net.peltetec.client.service.SaveNoticePolicy
import net.peltetec.client.service.SavePayload
import net.peltetec.client.service.ShareIntents
import net.peltetec.client.service.media.PickedUri

/**
 * Each step is passed in as a function, so forGraph supplies the Android-backed versions and the
 * flow itself only sequences calls and status.
 */
class SaveFlow(
    private val policy: SaveNoticePolicy,
    private val load: (ChatMessage) -> SaveLoad,
    private val photos: (SavePayload) -> Boolean,
    private val shareCopy: (SavePayload) -> File?,
    private val share: (File, String) -> Boolean,
    private val removeCopy: (File) -> Unit,
    private val export: (Uri, ByteArray) -> Boolean,
    private val blocked: () -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val discard: (Uri) -> Unit = {},
) {
    // A loaded payload waiting on the save notice; toString keeps payload contents out of logs and
    // string output.
    class Pending(
        val action: SaveAction,
        val payload: SavePayload,
        val offersDontShowAgain: Boolean,
    ) {
        override fun toString() = "Pending(redacted)"
    }

    // Observable state: while non-null, a request is waiting for confirm or cancel.
    var pending: Pending? by mutableStateOf(null)
        private set
    var status: String? by mutableStateOf(null)
    // Set only when loading reports Blocked, as distinct from the Unavailable error status.
    var fileBlocked by mutableStateOf(false)
    // Not observable state; it holds a FILES payload between perform's createDocument call and
    // exported.
    private var exportPayload: SavePayload? = null

    suspend fun request(action: SaveAction, m: ChatMessage, createDocument: (String, String) -> Unit) {
        // blocked is checked here and again on io, since it can change during the dispatcher
        // switch.
        if (blocked()) {
            status = "Couldn't save a copy"
            return
        }
        val result = withContext(io) {
            // Any exception from load is reported the same way as Unavailable.
            if (blocked()) SaveLoad.Unavailable else try {
                load(m)
            } catch (_: Exception) {
                SaveLoad.Unavailable
            }
        }
        val payload = when (result) {
            is SaveLoad.Ready -> result.payload
            SaveLoad.Blocked -> {
                fileBlocked = true
                return
            }
            SaveLoad.Unavailable -> {
                status = "Couldn't save a copy"
                return
            }
        }
        val next = Pending(action, payload, policy.offersDontShowAgain(m.contactId))
        // If a notice is already pending, its payload is wiped before being replaced, so at most
        // one pending payload is held.
        if (policy.shouldShow(m.contactId)) {
            pending?.payload?.wipe()
            pending = next
        } else {
            perform(next, createDocument)
        }
    }

    suspend fun confirm(dontShowAgain: Boolean, createDocument: (String, String) -> Unit) {
        // Clearing pending first makes a repeated confirm return early instead of saving twice.
        val next = pending ?: return
        pending = null
        policy.noteShown(dontShowAgain)
        perform(next, createDocument)
    }

    fun cancel() {
        pending?.payload?.wipe()
        pending = null
    }

    // Unlike cancel, this also wipes a payload still waiting for exported.
    fun dispose() {
        cancel()
        exportPayload?.wipe()
        exportPayload = null
    }

    private suspend fun perform(p: Pending, createDocument: (String, String) -> Unit) {
        when (p.action) {
            SaveAction.SHARE -> {
                // The payload is wiped in finally as soon as the temporary copy attempt ends,
                // successful or not.
                val tmp = try {
                    withContext(io) { if (blocked()) null else shareCopy(p.payload) }
                } catch (_: Exception) {
                    null
                } finally {
                    p.payload.wipe()
                }
                if (tmp == null) status = "Couldn't save a copy" else {
                    val shared = !blocked() && try {
                        share(tmp, p.payload.mime)
                    } catch (_: Exception) {
                        false
                    }
                    // When blocked or sharing fails, the temporary copy is removed on io so it
                    // does not remain.
                    if (!shared) {
                        withContext(io) { removeCopy(tmp) }
                        status = "Couldn't save a copy"
                    }
                }
            }
            SaveAction.PHOTOS -> try {
                // blocked is rechecked on io right before writing to Photos.
                val saved = withContext(io) { !blocked() && photos(p.payload) }
                status = if (saved) "Saved to Photos" else "Couldn't save a copy"
            } catch (_: Exception) {
                status = "Couldn't save a copy"
            } finally {
                p.payload.wipe()
            }
            SaveAction.FILES -> {
                // Kept until exported() receives the created document's uri.
                exportPayload?.wipe()
                exportPayload = p.payload
                try {
                    createDocument(
                        p.payload.name,
                        p.payload.mime.ifEmpty { "application/octet-stream" },
                    )
                } catch (_: Exception) {
                    exportPayload = null
                    p.payload.wipe()
                    status = "Couldn't save a copy"
                }
            }
        }
    }

    // Receives the created document's uri, or null if none was created. With no payload and a uri,
    // the document is discarded and an error is shown. With a payload and a null uri, the payload
    // is wiped silently. Otherwise the bytes are written, and the document is discarded on
    // failure.
    suspend fun exported(uri: Uri?) {
        val payload = exportPayload
        exportPayload = null
        if (payload == null) {
            if (uri != null) {
                discardQuietly(uri)
                status = "Couldn't save a copy"
            }
            return
        }
        if (uri == null) {
            payload.wipe()
            return
        }
        try {
            val ok = if (blocked()) false else try {
                withContext(io) { !blocked() && export(uri, payload.data) }
            } catch (_: Exception) {
                false
            }
            if (!ok) {
                discardQuietly(uri)
                status = "Couldn't save a copy"
            }
        } finally {
            // The payload is wiped whether the write succeeded, failed or threw.
            payload.wipe()
        }
    }

    // Errors from discard are swallowed so the caller still sets its error status.
    private suspend fun discardQuietly(uri: Uri) {
        try {
            withContext(io) { discard(uri) }
        } catch (_: Exception) {}
    }

    companion object {
        fun forGraph(graph: AppGraph, context: Context): SaveFlow {
            val resolver = context.contentResolver
            val packageManager = context.packageManager
            val ownPackage = context.packageName
            // Read on every call, so the settings flag can stop a save already in progress.
            val isBlocked = { graph.settings.wipePending }
            return SaveFlow(
                policy = graph.saveNotice,
                load = {
                    MediaSaving.prepare(graph.mediaVault, it, commit = graph.revealCommit) { n, b ->
                        blockedByCore { graph.core.fileCheck(n, b) }
                    }
                },
                photos = { p -> PhotoSaver(resolver).save(p.data, p.name, p.mime, isBlocked) },
                shareCopy = { p -> graph.shareTemp.create(p.data, p.name) },
                share = { f, mime ->
                    context.startActivity(Intent.createChooser(ShareIntents.forFile(context, f, mime), null))
                    true
                },
                removeCopy = graph.shareTemp::remove,
                export = { uri, bytes -> PickedUri.accepted(uri, ownPackage) { pkg -> packageManager.resolveContentProvider(pkg, 0)?.packageName } && FileExport.write(resolver, uri, bytes) },
                blocked = isBlocked,
                discard = { uri ->
                    if (PickedUri.accepted(uri, ownPackage) { pkg -> packageManager.resolveContentProvider(pkg, 0)?.packageName }) {
                        // Uses the same check before deleting; deletion errors are ignored.
                        try {
                            DocumentsContract.deleteDocument(resolver, uri)
                        } catch (_: Exception) {}
                    }
                },
            )
        }
    }
}
