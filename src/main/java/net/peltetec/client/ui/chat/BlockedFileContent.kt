/*
 * Draws a card telling the user that an incoming file was blocked. It shows a fixed heading and
 * explanation, then the message text as the filename, next to the message time. The card's
 * descendants are merged into one semantics node under a test tag, so accessibility services read
 * the whole card as a single item.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

// Inline card for a blocked inbound file; shows its filename and time.
@Composable
internal fun BlockedFileContent(m: ChatMessage) {
    // The message text is treated as the filename and passed through UntrustedText.stripped before
    // any of it is displayed.
    val name = UntrustedText.stripped(m.text)
    // Width is capped at 260 dp so a long name cannot stretch the card, and Top alignment keeps
    // the icon level with the heading when the column grows.
    Row(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .background(RC.colors.surfaceRaised, RoundedCornerShape(RCRadius.bubble))
            .padding(horizontal = RCSpace.md, vertical = RCSpace.sm)
            .semantics(mergeDescendants = true) {}
            .testTag("message.in.blockedFile"),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description because it is decorative; the merged semantics read
        // out the texts instead.
        Icon(
            imageVector = Icons.Outlined.Block,
            contentDescription = null,
            tint = RC.colors.textSecondary,
            modifier = Modifier.size(24.dp),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "A file was blocked",
                color = RC.colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // The explanation is a fixed string, so it may wrap freely, unlike the filename row
            // below.
            Text(
                text = "This kind of file can harm your phone, so pelteTec didn't accept it.",
                color = RC.colors.textSecondary,
                fontSize = 12.sp,
            )
            // The name and the time share this single row, so the space the time needs limits how
            // much of the name can show.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
            ) {
                // The filename is untrusted, so it stays on one line
                // and is middle-truncated to fit.
                Text(
                    text = middleTruncated(name),
                    color = RC.colors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The time has no weight, so it keeps its full width and the weighted filename is
                // what shrinks when space runs short.
                Text(
                    text = bubbleTime(m.timestampMs),
                    color = RC.colors.textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
