package net.peltetec.client.ui.chat

import net.peltetec.client.model.ChatMessage

/** LazyColumn item key: the message id. */
internal object MessageIdSelector : (ChatMessage) -> Any {

    /**
     * Keys must be unique across the list, and LazyColumn throws on duplicate keys.
     */
    override fun invoke(message: ChatMessage): Any {
        return message.id
    }
}
