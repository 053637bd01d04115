/*
 * Adapts ReplyDraft.set to a (ChatMessage) -> Unit callback, so a chosen message can start a
 * reply.
 */
package net.peltetec.client.ui.chat

import net.peltetec.client.model.ChatMessage

/** Starts a reply to [message]. */
internal class ReplyDraftSetter(
    private val reply: ReplyDraft,
) : (ChatMessage) -> Unit {

    override fun invoke(message: ChatMessage) {
        reply.set(message)
    }

}
