/*
 * Builds the lazy-list content for a chat's messages, reading the current list from the given
 * state each time the builder runs. Each row chooses one rendering by testing the message against
 * the cases in a fixed order. The row callbacks are built from the same scope, graph and contact
 * id, so every action acts on this conversation.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope

import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallEntry
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageKind
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.KeyChanges
import net.peltetec.client.service.SaveAction
import net.peltetec.client.ui.call.CallGate

/**
 * Content of the message [LazyColumn]. Items are keyed by message id and [GroupInfo] supplies
 * each message's date header and bubble position. Call entries and key rotation/recovery offers
 * get their own rows; all other messages are shown as bubbles.
 */
internal fun MessageListBuilder(
    listDelegate: State<List<ChatMessage>>,
    groups: Map<String, GroupInfo>,
    name: String,
    reply: ReplyDraft,
    onSave: (ChatMessage, SaveAction) -> Unit,
    gate: CallGate,
    scope: CoroutineScope,
    graph: AppGraph,
    contactId: String,
    errorDelegate: MutableState<String?>,
    sendAgainDelegate: MutableState<ChatMessage?>,
): LazyListScope.() -> Unit = {
    val list = listDelegate.value
    items(list.size, key = { list[it].id }) { idx ->
        val msg = list[idx]
        // A message with no group entry falls back to the SINGLE position with the date header
        // turned off.
        val info = groups[msg.id] ?: GroupInfo(GroupPosition.SINGLE, false, "")
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (info.showDateHeader) {
                DateHeader(info.dateHeaderText)
            }
            when {
                // Order matters here: a CALL message never reaches the rotation-offer check, and a
                // rotation offer is shown as one even if its kind is RECOVERY_OFFER.
                msg.kind == MessageKind.CALL -> {
                    val entry = CallEntry.fromBody(msg.text)
                    // When fromBody returns null, the row shows nothing beyond an optional date
                    // header.
                    if (entry != null) {
                        CallEntryRow(
                            text = CallCopy.entryText(entry),
                            missed = entry.isMissed,
                            onCallBack = PlaceCallAction(gate, scope, graph, contactId, errorDelegate),
                        )
                    }
                }
                KeyChanges.isRotationOffer(msg) -> {
                    ResendOfferRow(
                        text = msg.text,
                        onResend = ResendAfterRotation(scope, graph, contactId, msg),
                    )
                }
                // Both offer rows look the same; only the resend action differs, with a fallback
                // here and a resend after rotation above.
                msg.kind == MessageKind.RECOVERY_OFFER -> {
                    ResendOfferRow(
                        text = msg.text,
                        onResend = ResendFallback(scope, graph, contactId, msg),
                    )
                }
                else -> {
                    // Any message not matched above lands here, and media rendering is delegated
                    // to MessageContentItem bound to the same graph.
                    MessageBubble(
                        m = msg,
                        contactName = name,
                        position = info.position,
                        onReply = ReplyDraftSetter(reply),
                        onRetry = SendAgainRetry(scope, sendAgainDelegate, graph, errorDelegate),
                        // Called in a lambda: the compiled class doesn't serve as a composable
                        // function value.
                        mediaContent = { MessageContentItem(graph)(it) },
                        onSave = onSave,
                    )
                }
            }
        }
    }
}
