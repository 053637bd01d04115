package net.peltetec.client.service

import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.MessagePayload
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MessageStore

// Members used below and declared elsewhere in this class:
//
// private val messages: MessageStore
// private fun timerOn(contactId: String): Boolean
// private suspend fun deliverWire(current: ChatMessage, c: ContactEntity, wire: Wire)
// private suspend fun failIfSending(localId: String)
// private suspend fun composerFor(entity: ContactEntity, state: ComposerState? = null): ComposerState
class ChatService(
    private val core: CoreApi,
    private val sends: StoredSends,
) {

    /**
     * True when the composer state for the contact, derived at the moment of sending,
     * is [ComposerState.Secure].
     */
    private suspend fun canSendNow(c: ContactEntity): Boolean =
        composerFor(c) == ComposerState.Secure

    /**
     * While the contact's timer is off, sends the first outgoing message as the intro
     * through [CoreApi.setIntro] and records the returned message id as its remote id.
     * Does nothing when the text is too long, carries a legacy payload prefix, another
     * outgoing message already has a remote id, or the message is no longer queued.
     */
    private suspend fun setIntroIfFirst(m: ChatMessage, c: ContactEntity) {
        if (timerOn(c.id)) return
        val text = m.text
        // Texts over 1024 bytes are not sent as an intro.
        if (text.toByteArray(Charsets.UTF_8).size > 1024) return
        // Texts with a legacy payload prefix are not sent as an intro.
        if (MessagePayload.hasLegacyPrefix(text)) return
        // Once an outgoing message has a remote id, the intro has already been sent.
        val store = messages
        if (store.hasOutgoingWithRemoteId(c.id)) return
        // Read fresh, so a message that was dequeued or deleted after m was taken is not sent as
        // the intro.
        if (store.byId(m.id)?.queued != true) return
        // A null or non-hex id leaves the message without a remote id. Ids are lowercased before
        // the check, so stored ids are lowercase.
        val messageId = core.setIntro(c.identityKey, text)
            ?.lowercase()
            ?.takeIf { ContactCard.isMessageIdHex(it) }
            ?: return
        // The intro is always stored as read-once.
        store.setRemoteId(
            localId = m.id,
            remoteId = messageId,
            expireSecs = m.expireSecs,
            readOnce = true,
        )
    }

    /**
     * Delivers one queued outgoing message. The message is read fresh; if it is no
     * longer an outgoing, queued message in the sending state, nothing is done. The
     * wire is taken from [preloaded] when its id matches, otherwise it is loaded from
     * the stored sends. Returns false when the stored wire is locked, true otherwise.
     * A stored wire that is gone dequeues the message and marks it failed.
     */
    private suspend fun deliver(
        localId: String,
        c: ContactEntity,
        preloaded: Pair<String, Wire>? = null,
    ): Boolean {
        val store = messages
        // A deleted message counts as handled; only a locked wire makes this return false.
        val current = store.byId(localId) ?: return true
        if (!current.isFromMe || !current.queued || current.status != MessageStatus.SENDING) return true
        // A preloaded wire that belongs to another message is ignored, and the wire is loaded
        // instead.
        val wire = preloaded?.takeIf { it.first == current.id }?.second
            ?: when (val loaded = sends.load(current)) {
                is StoredLoad.Ready -> loaded.wire
                // The message stays queued and in the sending state.
                StoredLoad.Locked -> return false
                StoredLoad.Gone -> {
                    // Once dequeued, the check above stops any later delivery of this message.
                    store.setQueued(current.id, false)
                    failIfSending(current.id)
                    return true
                }
            }
        try {
            deliverWire(current, c, wire)
        } finally {
            // The wire is wiped even when delivery throws, and the exception still propagates.
            wire.wipe()
        }
        return true
    }

}
