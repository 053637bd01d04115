package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.peltetec.client.service.ChatService

internal fun SendRefusalCollector(
    contactId: String,
    pendingState: MutableState<Pending?>,
) = FlowCollector<ChatService.SendRefusal> { refusal ->
    // Show a refusal for this contact only when nothing is pending or an earlier
    // block or refusal is showing; any other pending state is left alone.
    val pending = pendingState.value
    // Read once so the test and the replacement use the same value.
    val wasWaiting =
        pending == null ||
            pending is Pending.Blocked ||
            pending is Pending.Refused
    // Refusals for other contacts are dropped even when nothing is pending.
    if (refusal.contactId == contactId && wasWaiting) {
        pendingState.value = replacePending(pending, Pending.Blocked(refusal.name))
    }
}
