package net.peltetec.client.service.media

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.MediaMemory
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaVault

/**
 * Cache-first reader for a photo's thumbnail. A cache miss decodes off the main
 * thread.
 *
 * Protocol:
 *  - **cache** first: a hit is [ThumbLoad.Shown] with no work at all.
 *  - **vault**: read the bytes; a missing file is [ThumbLoad.Failed].
 *  - **pending** photos go through the preview gate and the reveal step, and a
 *    durable-wipe owed is respected before anything is cached.
 *  - **generation guard**: the thumbnail is cached only under the generation read
 *    before decoding, so one finishing after a wipe does not bring the wiped
 *    attachment back.
 */
class Thumbnails(
    private val vaultOf: () -> MediaVault,
    private val memory: MediaMemory,
    private val wipeOwed: () -> Boolean = { false },
    private val checks: MediaChecks = AndroidMediaChecks,
    /** The user's "download media automatically" setting. */
    private val autoPreviews: () -> Boolean = { true },
    private val commit: (ChatMessage, () -> Boolean) -> Boolean = UnguardedReveal,
) {
    fun cached(m: ChatMessage): Bitmap? = memory.thumbnails[m.id]

    /**
     * @param reveal THIS message's explicit opt-in to fetch a held preview — the
     * bubble's tap (see [PreviewGate]).
     *
     * A pending photo that is not allowed to decode yet is [ThumbLoad.Pending].
     */
    suspend fun load(m: ChatMessage, reveal: Boolean = false): ThumbLoad {
        // A cache hit returns before switching to the IO dispatcher, so a shown thumbnail costs no
        // thread hop.
        cached(m)?.let { return ThumbLoad.Shown(it) }
        return withContext(Dispatchers.IO) {
            if (wipeOwed()) return@withContext ThumbLoad.Failed
            // The generation is read before the vault read, so putIf below caches nothing if the
            // generation moves on while decoding.
            val gen = memory.generation
            val vault = vaultOf()
            val raw = vault.read(m.contactId, m.id, MediaExt.PHOTO)
                ?: return@withContext ThumbLoad.Failed
            // Only a pending photo goes through the preview gate and the reveal
            // step; any other photo is decoded from a copy of the stored bytes.
            val bytes = try {
                // Non-pending bytes are copied so the finally below can zero the raw buffer on
                // every path, including an early Pending or Failed return.
                if (PendingPhoto.isPending(raw)) {
                    if (!PreviewGate.decodes(false, autoPreviews(), reveal)) return@withContext ThumbLoad.Pending
                    PendingPhoto.reveal(vault, m, checks, commit) ?: return@withContext ThumbLoad.Failed
                } else raw.copyOf()
            } finally {
                raw.fill(0)
            }
            val thumb = try {
                // Example: a 4000x3000 photo may decode to at most 780 pixels on its longest edge.
                checks.thumbnail(bytes, MAX_EDGE)
            } finally {
                // The decode input is zeroed even when decoding throws.
                bytes.fill(0)
            }
            if (thumb == null) return@withContext ThumbLoad.Failed
            // The wipe flag is checked again after decoding: a thumbnail that
            // finished after a wipe was requested is dropped.
            if (wipeOwed()) {
                // The decoded bitmap is wiped before being dropped, so no copy outlives a wipe
                // requested mid-decode.
                PhotoPrep.wipe(thumb)
                return@withContext ThumbLoad.Failed
            }
            memory.putIf(m.id, thumb, gen)
            ThumbLoad.Shown(thumb)
        }
    }

    companion object {
        // The longest edge a decoded thumbnail may have.
        const val MAX_EDGE = 780
    }
}
