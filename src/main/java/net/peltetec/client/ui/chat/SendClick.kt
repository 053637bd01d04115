package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.TextSend

/**
 * Send: copy out and clear the field first, then send in [scope]. On failure the
 * draft comes back unless the user already typed something else; a message that couldn't be
 * saved also sets the error line.
 */
internal class SendClick(
    private val replyDraft: ReplyDraft,
    private val scope: CoroutineScope,
    private val textDelegate: MutableState<String>,
    private val graph: AppGraph,
    private val contactId: String,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        var inputText by textDelegate
        val text = inputText
        // Cleared before launching, so an empty field afterwards means the user hasn't typed since
        // this send started.
        inputText = ""
        // Taken together with the text, so both belong to the same send.
        val reply = replyDraft.takeForSend()
        scope.launch {
            when (val result = graph.chat.sendText(contactId, text, reply)) {
                is TextSend.Stored -> Unit
                TextSend.KeysRejected, TextSend.NoContact ->
                    if (inputText.isEmpty()) inputText = text
                TextSend.NotSaved -> {
                    if (inputText.isEmpty()) inputText = text
                    // Only an unsaved message sets the error line; other failures just restore the
                    // draft.
                    errorState.value = "Couldn't save this message securely"
                }
            }
        }
    }
}
