package net.peltetec.client.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.theme.RC

// Reads the picked content off the main thread, then reports the problem or merges it into the pending item.
private fun takePicked(
  scope: kotlinx.coroutines.CoroutineScope,
  context: android.content.Context,
  graph: AppGraph,
  error: MutableState<String?>,
  pending: MutableState<Pending?>,
  uri: android.net.Uri,
  asPhoto: Boolean
) {
  scope.launch {
    // The pending value is read only after the background read finishes, so the pick is merged
    // into whatever is pending at that moment, including edits made meanwhile.
    when (
      val described =
        withContext(Dispatchers.IO) { describePicked(context, uri, graph, asPhoto) }
    ) {
      is Described.Problem -> error.setError(described.message)
      is Described.Ready ->
        pending.setPending(pending.value.replacePending(described.pending))
    }
  }
}

// Messages that may already have been delivered ask for confirmation before being sent again.
internal fun retry(
  scope: kotlinx.coroutines.CoroutineScope,
  pendingExpiredRetry: MutableState<ChatMessage?>,
  graph: AppGraph,
  error: MutableState<String?>,
  message: ChatMessage
) {
  // The check uses the current wall clock, so the same message can need confirmation on one retry
  // and not on an earlier one.
  if (MessageExpiry.needsDuplicateWarning(message.status, message.timestampMs, System.currentTimeMillis())) {
    // Nothing is sent here; the message waits in this state until the user confirms the resend.
    pendingExpiredRetry.setPendingMessage(message)
    return
  }
  scope.launch {
    val failure = graph.chat.retry(message.id)
    // A non-null result is the failure text to show; null means no error.
    if (failure != null) {
      error.setError(failure)
    }
  }
}

/**
 * Any state other than Secure or KeyRejected falls to the warning color.
 */
@Composable
private fun statusColor(state: ComposerState): Color =
  when (state) {
    ComposerState.Secure -> RC.colors.textSecondary
    ComposerState.KeyRejected -> RC.colors.danger
    else -> RC.colors.warning
  }

private fun contactValue(contact: State<ContactEntity?>): ContactEntity? = contact.value

internal fun messagesValue(messages: State<List<ChatMessage>>): List<ChatMessage> = messages.value

private fun MutableState<ComposerState>.setComposerState(state: ComposerState) {
  value = state
}

internal fun MutableState<String?>.setText(text: String?) {
  value = text
}

internal fun MutableState<ChatMessage?>.setPendingMessage(message: ChatMessage?) {
  value = message
}

internal fun MutableState<String?>.setError(message: String?) {
  value = message
}

private fun lifecycleStateValue(lifecycleState: State<Lifecycle.State>): Lifecycle.State = lifecycleState.value

private fun pausedValue(paused: State<Int>): Int = paused.value

internal fun MutableState<Pending?>.setPending(pending: Pending?) {
  value = pending
}
