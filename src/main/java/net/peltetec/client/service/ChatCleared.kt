/*
 * Passes a chat id to MessageNotifier.chatCleared, serving as a String-to-Unit function.
 */
package net.peltetec.client.service

import net.peltetec.client.service.notify.MessageNotifier

class ChatCleared(private val messageNotifier: MessageNotifier) : (String) -> Unit {
    override fun invoke(chatId: String) = messageNotifier.chatCleared(chatId)
}
