/*
 * Callback that drops the message held for resending by nulling the send-again state, without
 * retrying it as ResendMessageAction does.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import net.peltetec.client.model.ChatMessage

internal class DismissSendAgainAction(
    private val sendAgainDelegate: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        sendAgainDelegate.value = null
    }
}
