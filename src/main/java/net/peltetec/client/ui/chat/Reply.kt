/*
 * Draws the two reply visuals of the chat screen. ReplyBar is a full-width strip above the
 * composer: it shows who is being replied to, a one-line preview of the target text and a close
 * button that hands control back through onDismiss. ReplyQuote is a card inside a bubble that
 * shows only a name and a fixed label. Both begin with AccentBar, whose fillMaxHeight depends on
 * the parent Row fixing its own height.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * The name shown in the reply composer bar: "You" for your own message,
 * otherwise the given contact name.
 */
fun replyBarTitle(m: ChatMessage, contactName: String): String =
    if (m.isFromMe) "You" else contactName

/** A thin vertical bar in the accent colour — the shared mark of a quoted or composed reply. */
@Composable
private fun AccentBar() = Box(
    Modifier
        .width(3.dp)
        .fillMaxHeight()
        .background(RC.colors.accent, RoundedCornerShape(2.dp)),
)

/** The composer strip shown when a reply is pending. */
@Composable
fun ReplyBar(
    target: ChatMessage,
    contactName: String,
    onDismiss: () -> Unit,
) {
    // height(IntrinsicSize.Min) sizes the row to its tallest child, which gives AccentBar's
    // fillMaxHeight a bounded height to fill, so the bar matches the two text lines.
    Row(
        Modifier
            .fillMaxWidth()
            .background(RC.colors.surfaceRaised)
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.sm)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RCSpace.sm),
    ) {
        AccentBar()
        // weight(1f) gives the column all width left after the bar and the button, so a long
        // preview ellipsizes instead of pushing the close button out of the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // For a target with isFromMe true the title is "You"; otherwise it is contactName.
            Text(replyBarTitle(target, contactName),
                color = RC.colors.accent, fontSize = 12.sp)
            // maxLines = 1 keeps the strip one preview line tall however long the message is.
            Text(UntrustedText.messageBody(target.text), color = RC.colors.textSecondary, fontSize = 13.sp,
                fontWeight = FontWeight.Light,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // ReplyBar holds no state, so the caller must stop showing it when onDismiss fires.
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "Cancel reply",
                tint = RC.colors.textTertiary)
        }
    }
}

/** The quoted-message card rendered inside a bubble, above the message text. */
@Composable
fun ReplyQuote(contactName: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so its size and placement apply outside the
    // background and padding.
    Row(
        modifier
            .fillMaxWidth()
            .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.field))
            .padding(horizontal = RCSpace.md, vertical = RCSpace.sm)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        AccentBar()
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(contactName, color = RC.colors.accent, fontSize = 12.sp)
            // The quote never shows the replied message's own text, only this fixed label, which
            // may wrap to two lines.
            Text("Replied message", color = RC.colors.textSecondary, fontSize = 12.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
