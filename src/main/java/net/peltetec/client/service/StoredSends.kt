package net.peltetec.client.service

import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.core.SendResult
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.FileStoreCodec
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessagePayload
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaLoad
import net.peltetec.client.service.storage.MediaVault

/**
 * Gathers the stored source material for a message and hands it to the core's
 * caller-ID send/resend API.
 */
class StoredSends(
    private val core: CoreApi,
    private val vaultOf: () -> MediaVault?,
) {
    /**
     * This wraps a fixed vault in a supplier that never returns null, so the no-vault Gone path is
     * never taken.
     */
    constructor(core: CoreApi, vault: MediaVault) : this(core, { vault })

    /**
     * Rebuilds what goes on the wire from a bubble and its stored copy. A text
     * bubble needs no vault read; photo, voice and file bubbles are read from
     * the media vault.
     */
    fun load(m: ChatMessage): StoredLoad =
        when (m.kind) {
            // Text with the legacy prefix goes over as a binary body.
            MessageKind.TEXT ->
                StoredLoad.Ready(
                    if (MessagePayload.hasLegacyPrefix(m.text)) {
                        Wire.Binary(MessagePayload.textBody(m.text))
                    } else {
                        Wire.Text(m.text)
                    },
                )
            MessageKind.PHOTO ->
                media(m, MediaExt.PHOTO) { bytes -> Wire.Binary(MessagePayload.imageBody(bytes)) }
            MessageKind.VOICE ->
                media(m, MediaExt.VOICE) { bytes -> Wire.Binary(MessagePayload.voiceBody(bytes)) }
            // A stored file copy that FileStoreCodec cannot decode makes wrap return null, so it
            // ends up as Gone.
            MessageKind.FILE ->
                media(m, MediaExt.FILE) { bytes -> FileStoreCodec.decode(bytes)?.let { Wire.File(it) } }
            else -> StoredLoad.Gone
        }

    /**
     * Loads a media bubble through the personal-media vault. [wrap] returns null
     * when the stored copy will not decode, which is Gone: there is nothing left
     * to put on the wire.
     */
    private inline fun media(
        m: ChatMessage,
        ext: MediaExt,
        wrap: (ByteArray) -> Wire?,
    ): StoredLoad {
        // With no vault there is nothing an unlock could make readable, so this is Gone rather
        // than Locked.
        val vault = vaultOf() ?: return StoredLoad.Gone
        return when (val load = vault.load(m.contactId, m.id, ext)) {
            is MediaLoad.Data -> {
                try {
                    // Whatever wrap returns must not depend on load.bytes afterwards, because they
                    // are zeroed in the finally block below.
                    wrap(load.bytes)?.let(StoredLoad::Ready) ?: StoredLoad.Gone
                } finally {
                    // The read bytes are wiped whatever the outcome.
                    load.bytes.fill(0)
                }
            }
            // Locked passes through so a caller can try again after the vault is unlocked.
            MediaLoad.Locked -> StoredLoad.Locked
            // Rereading cannot recover a missing or damaged copy, so both count as Gone.
            MediaLoad.Missing, MediaLoad.Damaged -> StoredLoad.Gone
        }
    }

    /** Same as [load] with the typed miss flattened, for the first-send path. */
    fun wire(m: ChatMessage): Wire? = (load(m) as? StoredLoad.Ready)?.wire

    /** The first send of a [wire], through the core's send entry points. */
    fun first(
        identity: String,
        wire: Wire,
    ): SendResult =
        when (wire) {
            is Wire.Text -> core.sendMessageWithId(identity, wire.text)
            is Wire.Binary -> core.sendBinaryWithId(identity, wire.data)
            is Wire.File -> core.sendFile(identity, wire.file.name, wire.file.mime, wire.file.data)
        }

    /** Retries [wire] under [messageId]. */
    fun retryWire(
        identity: String,
        wire: Wire,
        expireSecs: Int,
        messageId: String,
    ): Int =
        when (wire) {
            is Wire.Text -> core.retryMessageUsingId(identity, wire.text, expireSecs, messageId)
            is Wire.Binary -> core.retryBinaryUsingId(identity, wire.data, expireSecs, messageId)
            is Wire.File -> {
                core.retryFileUsingId(identity, wire.file.name, wire.file.mime, wire.file.data, expireSecs, messageId)
            }
        }

    /** Resends [wire] under [messageId]. */
    fun resendWire(
        identity: String,
        wire: Wire,
        expireSecs: Int,
        messageId: String,
    ): Int =
        when (wire) {
            is Wire.Text -> core.resendMessageUsingId(identity, wire.text, expireSecs, messageId)
            is Wire.Binary -> core.resendBinaryUsingId(identity, wire.data, expireSecs, messageId)
            is Wire.File -> {
                core.resendFileUsingId(identity, wire.file.name, wire.file.mime, wire.file.data, expireSecs, messageId)
            }
        }

    /**
     * Retries [m]'s stored material under [messageId]. A null [messageId] is an
     * invalid parameter; a locked vault returns [LOCKED].
     */
    fun retry(
        identity: String,
        m: ChatMessage,
        messageId: String? = m.remoteId,
    ): Int {
        // The null id check comes before load, so no vault read happens and no media bytes are
        // pulled when the id is absent.
        val id = messageId ?: return CoreError.INVALID_PARAMETER.code
        return when (val load = load(m)) {
            is StoredLoad.Ready -> {
                try {
                    // Because wipe is in finally, it runs even if the core call throws.
                    retryWire(identity, load.wire, m.expireSecs, id)
                } finally {
                    load.wire.wipe()
                }
            }
            // Locked and Gone give different codes, so a caller can tell a vault that may open
            // later from material that is lost.
            StoredLoad.Locked -> LOCKED
            StoredLoad.Gone -> CoreError.INVALID_PARAMETER.code
        }
    }

    /** Resends [m]'s stored material under [messageId], with the same results as [retry]. */
    fun resend(
        identity: String,
        m: ChatMessage,
        messageId: String? = m.remoteId,
    ): Int {
        // The null id check comes before load, so an absent id never triggers a vault read.
        val id = messageId ?: return CoreError.INVALID_PARAMETER.code
        return when (val load = load(m)) {
            is StoredLoad.Ready -> {
                try {
                    resendWire(identity, load.wire, m.expireSecs, id)
                } finally {
                    // Because wipe is in finally, it runs even if the core resend throws.
                    load.wire.wipe()
                }
            }
            StoredLoad.Locked -> LOCKED
            StoredLoad.Gone -> CoreError.INVALID_PARAMETER.code
        }
    }

    private fun withLoaded(
        m: ChatMessage,
        messageId: String?,
        call: (Wire, String) -> Int,
    ): Int {
        val id = messageId ?: return CoreError.INVALID_PARAMETER.code
        return when (val load = load(m)) {
            is StoredLoad.Ready -> {
                try {
                    call(load.wire, id)
                } finally {
                    load.wire.wipe()
                }
            }
            StoredLoad.Locked -> LOCKED
            StoredLoad.Gone -> CoreError.INVALID_PARAMETER.code
        }
    }

    companion object {
        /** Returned when the media vault was not open. */
        const val LOCKED = -1
    }
}
