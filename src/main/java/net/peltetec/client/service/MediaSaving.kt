/*
 * Turns a stored message's media into a payload for saving, or says why it can't. `prepare`
 * branches on the message kind: voice bytes are checked by `MediaGate` directly, and file bytes
 * are decoded and then judged by `isBlockedFile`. Photos go through `photo`, which first gates the
 * stored raw photo, then reveals the photo through `PendingPhoto` and gates the result again.
 * Buffers that are refused or no longer needed are zeroed with `fill(0)`, and a missing read
 * becomes `Unavailable`.
 */
package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.FileMime
import net.peltetec.client.model.FileStoreCodec
import net.peltetec.client.model.MessageKind
import net.peltetec.client.service.media.AndroidMediaChecks
import net.peltetec.client.service.media.HeifBoxes
import net.peltetec.client.service.media.MediaChecks
import net.peltetec.client.service.media.MediaGate
import net.peltetec.client.service.media.PendingPhoto
import net.peltetec.client.service.media.UnguardedReveal
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaVault

/** Prepares a message's media for saving outside the app, only once the media gate has passed it. */
object MediaSaving {
    /**
     * Keeps only a `Ready` result, so callers of this shortcut can't tell `Blocked` from
     * `Unavailable`; both come back as null.
     */
    fun payload(
        vault: MediaVault,
        m: ChatMessage,
        checks: MediaChecks = AndroidMediaChecks,
        commit: (ChatMessage, () -> Boolean) -> Boolean = UnguardedReveal,
        isBlockedFile: (String, ByteArray) -> Boolean,
    ): SavePayload? = (prepare(vault, m, checks, commit, isBlockedFile) as? SaveLoad.Ready)?.payload

    fun prepare(
        vault: MediaVault,
        m: ChatMessage,
        checks: MediaChecks = AndroidMediaChecks,
        commit: (ChatMessage, () -> Boolean) -> Boolean = UnguardedReveal,
        isBlockedFile: (String, ByteArray) -> Boolean,
    ): SaveLoad = when (m.kind) {
        MessageKind.PHOTO -> photo(vault, m, checks, commit)
        MessageKind.VOICE -> vault.read(m.contactId, m.id, MediaExt.VOICE)?.let { bs ->
            if (MediaGate.voice(bs)) {
                SaveLoad.Ready(SavePayload(bs, "Voice message.m4a", "audio/mp4"))
            } else {
                // Refused voice bytes are wiped before `Blocked` is returned. On the `Ready` path
                // the same array becomes the payload, so it is not wiped there.
                bs.fill(0)
                SaveLoad.Blocked
            }
        } ?: SaveLoad.Unavailable
        MessageKind.FILE -> vault.read(m.contactId, m.id, MediaExt.FILE)?.let { bs ->
            try {
                // If `decode` yields null, the inner `let` is null and the elvis below turns the
                // read into `Unavailable`.
                FileStoreCodec.decode(bs)?.let { file ->
                    // A failing check counts as blocked.
                    val blocked = try {
                        isBlockedFile(file.name, file.data)
                    } catch (e: Throwable) {
                        true
                    }
                    if (blocked) {
                        file.data.fill(0)
                        SaveLoad.Blocked
                    } else {
                        SaveLoad.Ready(SavePayload(file.data, file.name, FileMime.forName(file.name)))
                    }
                }
            } finally {
                // The stored container bytes are zeroed on every path, including when `decode` or
                // the check throws.
                bs.fill(0)
            }
        } ?: SaveLoad.Unavailable
        else -> SaveLoad.Unavailable
    }

    private fun photo(
        vault: MediaVault,
        m: ChatMessage,
        checks: MediaChecks,
        commit: (ChatMessage, () -> Boolean) -> Boolean,
    ): SaveLoad {
        val bs = vault.read(m.contactId, m.id, MediaExt.PHOTO) ?: return SaveLoad.Unavailable
        // The gate's verdict on the stored raw photo, if there is one; tells a refusal apart
        // from missing data when the reveal yields nothing.
        val rawAllowed: Boolean? = try {
            PendingPhoto.raw(bs)?.let { raw ->
                val allowed = MediaGate.photo(raw)
                raw.fill(0)
                allowed
            }
        } finally {
            bs.fill(0)
        }
        // A null reveal counts as `Blocked` only when the raw gate refused. For example,
        // rawAllowed == false gives `Blocked`, while true or null (no raw photo) gives
        // `Unavailable`.
        val bytes = PendingPhoto.reveal(vault, m, checks, commit)
            ?: return if (rawAllowed == false) SaveLoad.Blocked else SaveLoad.Unavailable
        // The revealed bytes are gated on their own, since the raw verdict was taken on different
        // bytes.
        if (!MediaGate.photo(bytes)) {
            bytes.fill(0)
            return SaveLoad.Blocked
        }
        // Only bytes that `HeifBoxes` recognises are named `.heic`, and all other passed photos
        // are labelled JPEG.
        return SaveLoad.Ready(
            if (HeifBoxes.isHeif(bytes)) SavePayload(bytes, "Photo.heic", "image/heic")
            else SavePayload(bytes, "Photo.jpg", "image/jpeg")
        )
    }
}
