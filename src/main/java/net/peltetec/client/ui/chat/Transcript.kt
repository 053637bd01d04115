/*
 * Computes how chat messages group together and draws the transcript's non-bubble rows.
 * transcriptGroups walks the message list once and cuts a group wherever the calendar day, the
 * sender side or the gap to the previous message changes. For each message id it records the group
 * position, whether the message opens a day, and a day label. Day checks and labels use the same
 * zone through day and headerText, so the first-of-day flag and the label always agree.
 * bubblePadding turns a position into vertical spacing, and the composables draw date headers,
 * system lines, resend offers and call entries as centred pills.
 */
package net.peltetec.client.ui.chat

import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.RecoveryCopy
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.ui.RCIcon
import net.peltetec.client.ui.RCIconView
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.HashMap
import java.util.Locale

/** Same-day messages from the same sender at most 2 min apart form one group. */
private const val GROUP_THRESHOLD_MS = 120_000L

/**
 * Converts epoch milliseconds to a calendar date in the given zone, so the same instant can fall
 * on different days in different zones.
 */
private fun day(ms: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

/**
 * The formatter is built once and captured in the returned lambda, so transcriptGroups creates one
 * per call rather than one per message.
 */
private fun headerFormat(zone: ZoneId, locale: Locale): (Long) -> String {
    // The ICU formatter needs its own TimeZone, looked up by the zone's id, so formatted dates
    // match the days computed by day.
    val f = SimpleDateFormat("MMMM d, yyyy", locale).apply { timeZone = TimeZone.getTimeZone(zone.id) }
    return { f.format(Date(it)) }
}

/** "Today" / "Yesterday" / "January 4, 2024". */
private fun headerText(ms: Long, nowMs: Long, zone: ZoneId, format: (Long) -> String): String {
    val d = day(ms, zone)
    val today = day(nowMs, zone)
    // Matches whole calendar dates, not 24-hour spans. A message at 23:59 on Jan 3 with now at
    // 00:01 on Jan 4 gives "Yesterday". Future dates and dates older than yesterday fall through
    // to the formatter.
    return when (d) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> format(ms)
    }
}

/** "Today" / "Yesterday" / "January 4, 2024". */
fun dateHeaderText(ms: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
    headerText(ms, nowMs, zone, headerFormat(zone, locale))

/**
 * Grouping only compares neighbouring messages, so the result follows list order. For the same
 * sender and day, timestamps 0, 60_000 and 200_000 give FIRST and LAST for the first two, because
 * 60_000 ≤ 120_000. The third is SINGLE, because the 140_000 gap exceeds the threshold. A gap of
 * exactly 120_000 still joins.
 */
fun transcriptGroups(messages: List<ChatMessage>, nowMs: Long,
    zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): Map<String, GroupInfo> {
    val out = HashMap<String, GroupInfo>()
    // An empty list returns an empty map and skips building the formatter.
    if (messages.isEmpty()) return out
    val format = headerFormat(zone, locale)
    var start = 0
    // The range runs to size inclusive so the last open group is flushed. The `i == messages.size`
    // test short-circuits before any out-of-range index is read.
    for (i in 1..messages.size) {
        val newGroup = i == messages.size ||
            !sameDay(messages, zone, i, i - 1) ||
            messages[i].isFromMe != messages[i - 1].isFromMe ||
            messages[i].timestampMs - messages[i - 1].timestampMs > GROUP_THRESHOLD_MS
        if (!newGroup) continue
        val end = i
        // Assigns positions to the finished group [start, end). A repeated message id overwrites
        // the earlier entry.
        for (j in start until end) {
            val pos = when {
                end - start == 1 -> GroupPosition.SINGLE
                j == start -> GroupPosition.FIRST
                j == end - 1 -> GroupPosition.LAST
                else -> GroupPosition.MIDDLE
            }
            // Only a group's first message can open a new day.
            val isFirstOfDay = j == start && (j == 0 || !sameDay(messages, zone, j, j - 1))
            // Each message gets its own day label, even though only first-of-day entries are
            // flagged to use it.
            out[messages[j].id] = GroupInfo(pos, isFirstOfDay, headerText(messages[j].timestampMs, nowMs, zone, format))
        }
        // The message that broke the group starts the next one.
        start = i
    }
    return out
}

/**
 * Compares the dates of two list entries by index in the given zone.
 */
private fun sameDay(list: List<ChatMessage>, zone: ZoneId, i: Int, j: Int) =
    day(list[i].timestampMs, zone) == day(list[j].timestampMs, zone)

/** (top, bottom) padding in dp for a bubble row inside a group. */
fun bubblePadding(p: GroupPosition): Pair<Int, Int> {
    // With these values, two adjacent rows in one group sit 2 dp apart (1 + 1). A group's last row
    // and the next group's first row sit 12 dp apart (6 + 6).
    val top = if (p == GroupPosition.FIRST || p == GroupPosition.SINGLE) 6 else 1
    val bottom = if (p == GroupPosition.LAST || p == GroupPosition.SINGLE) 6 else 1
    return top to bottom
}

@Composable
fun DateHeader(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = RCSpace.md),
        contentAlignment = Alignment.Center,
    ) {
        // RoundedCornerShape(50) is a 50 percent corner radius, which gives a pill shape whatever
        // the text length.
        Text(
            text,
            color = RC.colors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier
                .background(RC.colors.surfaceSunken, RoundedCornerShape(50))
                .padding(horizontal = RCSpace.md, vertical = RCSpace.xs),
        )
    }
}

@Composable
fun SystemLine(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = RCSpace.sm).padding(horizontal = RCSpace.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            UntrustedText.messageBody(text),
            color = RC.colors.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card))
                .padding(horizontal = RCSpace.md, vertical = RCSpace.xs),
        )
    }
}

@Composable
fun ResendOfferRow(text: String, onResend: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = RCSpace.sm).padding(horizontal = RCSpace.lg),
        contentAlignment = Alignment.Center,
    ) {
        // Only top padding is set here; the button below supplies the spacing at the bottom.
        Column(
            Modifier
                .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card))
                .padding(horizontal = RCSpace.md)
                .padding(top = RCSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
        ) {
            Text(UntrustedText.messageBody(text), color = RC.colors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
            // The 44 dp minimum keeps the touch target usable. stateDescription carries the offer
            // text so accessibility services read it together with the button.
            TextButton(
                onClick = onResend,
                modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                    .semantics { stateDescription = text },
            ) { Text(RecoveryCopy.resend) }
        }
    }
}

@Composable
fun CallEntryRow(text: String, missed: Boolean, onCallBack: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = RCSpace.sm).padding(horizontal = RCSpace.lg),
        contentAlignment = Alignment.Center,
    ) {
        // The whole pill is one clickable button. The click area is applied before the padding
        // modifier, so the padded region also responds to taps.
        Row(
            Modifier
                .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card))
                .clickable(role = Role.Button, onClick = onCallBack)
                .padding(horizontal = RCSpace.md, vertical = RCSpace.xs)
                .testTag("chat.callEntry"),
            horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missed call tints both the icon and the text with the danger colour; otherwise
            // both use the secondary text colour.
            RCIconView(
                RCIcon.Phone,
                size = 14.dp,
                tint = if (missed) RC.colors.danger else RC.colors.textSecondary,
            )
            Text(
                text,
                color = if (missed) RC.colors.danger else RC.colors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
