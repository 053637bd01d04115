package net.peltetec.client.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.service.AppGraph

/** Sends the reviewed item, but only while it is still the pending one. */
internal class ChatScreenOverlaySend(
    private val p: Pending,
    private val pending: MutableState<Pending?>,
    private val scope: CoroutineScope,
    private val preparingMedia: MutableState<Boolean>,
    private val context: Context,
    private val graph: AppGraph,
    private val contactId: String,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * When ReviewSend.accepts rejects the current pending value, nothing is cleared and nothing is
     * sent.
     */
    override fun invoke() {
        // Clear the pending item before sending, so a second tap finds nothing to send.
        if (ReviewSend.accepts(pending.value, p)) {
            pending.value = null
            // The captured p is passed on because pending.value is already null at this point.
            sendReviewed(
                scope,
                preparingMedia,
                context,
                graph,
                contactId,
                error,
                pending,
                p,
            )
        }
    }
}
