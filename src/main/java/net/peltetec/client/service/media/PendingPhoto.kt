package net.peltetec.client.service.media

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaVault

/**
 * An incoming photo held undecoded while automatic previews are off: stored in the vault under
 * [MediaExt.PHOTO] behind a marker, and judged and re-encoded only when it is revealed.
 */
object PendingPhoto {
    private val MARKER = "peltetec-pending-photo\u0000".toByteArray(Charsets.US_ASCII)

    /** A new buffer: the marker, then a copy of [raw]. */
    fun wrap(raw: ByteArray): ByteArray = MARKER + raw

    fun isPending(stored: ByteArray): Boolean =
        stored.size >= MARKER.size && MARKER.indices.all { stored[it] == MARKER[it] }

    /** A separate copy of the held bytes, or null when [stored] is not a pending photo. */
    fun raw(stored: ByteArray): ByteArray? =
        if (isPending(stored)) stored.copyOfRange(MARKER.size, stored.size) else null

    /**
     * The photo's bytes, owned by the caller. A photo that is not pending comes back as stored. A
     * pending one passes the gate and the image checks, and its re-encoded copy replaces it in the
     * vault through [commit]; it is returned only if that write went through.
     */
    fun reveal(
        vault: MediaVault,
        m: ChatMessage,
        checks: MediaChecks,
        commit: (ChatMessage, () -> Boolean) -> Boolean,
    ): ByteArray? {
        val stored = vault.read(m.contactId, m.id, MediaExt.PHOTO) ?: return null
        if (!isPending(stored)) return stored
        val raw = raw(stored)
        stored.fill(0)
        if (raw == null) return null
        val accepted = try {
            if (MediaGate.photo(raw)) checks.acceptImage(raw) else null
        } finally {
            raw.fill(0)
        } ?: return null
        val written = commit(m) { vault.write(m.contactId, m.id, MediaExt.PHOTO, accepted) }
        if (!written) {
            accepted.fill(0)
            return null
        }
        return accepted
    }
}
