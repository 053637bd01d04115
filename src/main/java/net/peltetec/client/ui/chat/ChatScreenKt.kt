/*
 * Helpers for the chat screen's media flow, working on Compose MutableState cells through small
 * read and write accessors. sendReviewed sets a preparing flag and launches a coroutine that
 * branches on the Pending kind, reads data on the IO dispatcher, and hands it to graph.chat. Any
 * message a step returns is written to the error cell, and the flag is cleared in a finally once
 * the branch ends. Byte buffers are wiped in finally blocks, and endReview clears the staging cell
 * only when it still holds the given review.
 */
package net.peltetec.client.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ComposerState
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storage.ReadOutcome

/** State reads and writes used by the chat screen. */
private fun readComposer(state: MutableState<ComposerState>): ComposerState = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<ChatMessage?>): ChatMessage? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPending(state: MutableState<Pending?>): Pending? = state.value

/**
 * Ends a review.
 * Wipes its capture, then clears the staging cell — but only when the cell still holds
 * exactly this review.
 */
internal fun endReview(state: MutableState<Pending?>, pending: Pending?) {
    // The wipe runs before the identity check, so the capture is wiped even when the cell has
    // already moved on to another review.
    wipeIfCaptured(pending)
    // Reference identity (===) rather than equals, so a newer review staged in the meantime stays
    // put even if it compares equal to the old one.
    if (readPending(state) === pending) state.setPending(null)
}

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Opens the camera, or asks for the camera permission first when it isn't granted. */
internal fun openCamera(
    context: android.content.Context,
    cameraOpen: MutableState<Boolean>,
    permissionAsked: MutableState<Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    // Exactly one flag is raised: cameraOpen when the permission is granted, otherwise
    // permissionAsked. Neither flag is reset here.
    if (granted) writeFlag4(cameraOpen, true) else writeFlag6(permissionAsked, true)
}

/**
 * Sends a photo or file the member has reviewed.
 *
 * Captured photos send their bytes and are wiped afterwards; the other kinds are read
 * from their uri first.
 */
internal fun sendReviewed(
    scope: CoroutineScope,
    preparingMedia: MutableState<Boolean>,
    context: android.content.Context,
    graph: AppGraph,
    contactId: String,
    error: MutableState<String?>,
    pending: MutableState<Pending?>,
    review: Pending,
) {
    // Raised before launch so the preparing state is visible at once. The outer finally lowers it
    // whichever branch runs or throws.
    writeFlag3(preparingMedia, true)
    scope.launch {
        try {
            when (review) {
                is Pending.Photo -> {
                    val resolver = context.contentResolver
                    // The resolver is taken from the context before switching to Dispatchers.IO,
                    // and the read itself runs on IO.
                    val outcome = withContext(Dispatchers.IO) { chatScreenSendReviewedRead(resolver, review) }
                    // For Data, problem is whatever sendPhoto returns, while TooLarge and
                    // Unreadable give a fixed message. A null problem leaves the error cell
                    // untouched.
                    val problem = when (outcome) {
                        is ReadOutcome.Data -> {
                            try {
                                // The finally zeroes the buffer after sendPhoto returns or throws,
                                // so the bytes do not outlive the send.
                                graph.chat.sendPhoto(contactId, outcome.bytes)
                            } finally {
                                // Clear the photo bytes once they have been handed off.
                                outcome.bytes.fill(0)
                            }
                        }
                        ReadOutcome.TooLarge, ReadOutcome.Unreadable -> "Couldn't prepare this photo"
                    }
                    problem?.let { error.setError(it) }
                }
                is Pending.Captured -> {
                    try {
                        // The in-memory JPEG is sent as is, and a non-null result from sendPhoto
                        // becomes the error. review.wipe() in the finally runs even if the send
                        // throws.
                        graph.chat.sendPhoto(contactId, review.jpeg)?.let { error.setError(it) }
                    } finally {
                        review.wipe()
                    }
                }
                is Pending.Original, is Pending.File -> {
                    // This cast holds because the when branch admits only Original and File.
                    val uri = if (review is Pending.Original) review.uri else (review as Pending.File).uri
                    // Original uses photoFileName and File uses documentName. The chosen function
                    // reference is passed into the IO read.
                    val naming = if (review is Pending.Original) ::photoFileName else ::documentName
                    // Reading and the policy check run off the main thread.
                    when (val prepared = withContext(Dispatchers.IO) { chatScreenSendReviewedOutcome(context, uri, graph, naming) }) {
                        is PickOutcome.Problem -> error.setError(prepared.message)
                        is PickOutcome.Picked -> {
                            try {
                                // The blocked check also runs on Dispatchers.IO, after the file
                                // has been read successfully.
                                val rejected = withContext(Dispatchers.IO) { chatScreenSendReviewedBlocked(graph, prepared.file) }
                                if (rejected) {
                                    // A blocked file is not sent. Instead it replaces the current
                                    // pending value with a Blocked entry that carries the file's
                                    // name.
                                    pending.setPending(replacePending(readPending(pending), Pending.Blocked(prepared.file.name)))
                                } else {
                                    // Sends the name, mime type and data read from the uri. A
                                    // non-null result is shown as the error.
                                    graph.chat.sendFile(contactId, prepared.file.name, prepared.file.mime, prepared.file.data)
                                        ?.let { error.setError(it) }
                                }
                            } finally {
                                // Wipe the picked copy whenever this review ends.
                                prepared.file.wipe()
                            }
                        }
                    }
                }
                else -> Unit
            }
        } finally {
            // Runs after every branch, including the empty else branch and any exception.
            writeFlag3(preparingMedia, false)
        }
    }
}
