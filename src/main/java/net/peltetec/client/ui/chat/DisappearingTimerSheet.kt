/*
 * Composables for the disappearing-messages timer: a modal sheet that lists every
 * DisappearingTimer entry and applies a choice through a suspending callback, a small mark shown
 * in chat, and a tappable settings row. The sheet keeps two pieces of local state, the option
 * being applied and the last error message, and these decide which row shows a spinner or a check
 * and whether an error box appears. Tapping a new option disables all rows, runs onSelect in the
 * sheet's coroutine scope, and then either dismisses on a null result or stores the returned
 * message. The indicator and the row hold no state and only render the timer they are given.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.peltetec.client.model.DisappearingCopy
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * Bottom sheet for picking the disappearing-messages timer. [onSelect] returns null on
 * success (the sheet closes) or an error message to show below the options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DisappearingTimerSheet(
    current: DisappearingTimer,
    onSelect: suspend (DisappearingTimer) -> String?,
    onDismiss: () -> Unit,
) {
    // Holds the option whose onSelect call is still running; while it is non-null every row's
    // clickable is disabled, so only one change can be in flight at a time.
    var changing by remember { mutableStateOf<DisappearingTimer?>(null) }
    // Error text from the most recent failed onSelect; it is cleared when a new option is tapped,
    // so an old error is not shown during the next attempt.
    var failure by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the sheet leaves composition, which also cancels a pending
    // onSelect coroutine before it can write changing or failure.
    val scope = rememberCoroutineScope()
    // With skipPartiallyExpanded false, the sheet may rest at a partial height before it is fully
    // expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RC.colors.surface,
    ) {
        // The content scrolls so the options, the limits text and any error stay reachable on
        // short screens; navigationBarsPadding keeps the bottom content clear of the system
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = RCSpace.xl),
        ) {
            // The Box overlays Done at the start and the title at the center, so the title stays
            // centered however wide the button is.
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.sm)) {
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text("Done", color = RC.colors.accent, fontSize = 17.sp)
                }
                Text(
                    text = "Disappearing messages",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .semantics { heading() },
                    color = RC.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            // Marked as a heading so screen-reader users can jump straight to the option list.
            Text(
                text = "Timer",
                modifier = Modifier
                    .padding(start = RCSpace.xl, top = RCSpace.lg, bottom = RCSpace.xs)
                    .semantics { heading() },
                color = RC.colors.textSecondary,
                fontSize = 13.sp,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RCSpace.lg)
                    .background(RC.colors.surfaceRaised, RoundedCornerShape(RCRadius.card)),
            ) {
                // A divider is drawn only before rows after the first, so N entries get N-1
                // dividers.
                DisappearingTimer.entries.forEachIndexed { index, option ->
                    if (index > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = RCSpace.lg),
                            color = RC.colors.separator,
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(enabled = changing == null, role = Role.Button) {
                                // Tapping the timer that is already active just closes the sheet
                                // and never calls onSelect.
                                if (option == current) {
                                    onDismiss()
                                    return@clickable
                                }
                                // changing is set before the coroutine starts, so all rows are
                                // disabled on the next recomposition and a second tap cannot
                                // launch a parallel change.
                                changing = option
                                failure = null
                                scope.launch {
                                    // A null result means success. For example, if onSelect
                                    // returns "Network error", changing goes back to null, the
                                    // rows are enabled again, the message is shown below the
                                    // options, and the sheet stays open for a retry.
                                    val error = onSelect(option)
                                    // changing is reset before the branch, so the rows are enabled
                                    // again after both success and failure.
                                    changing = null
                                    if (error == null) onDismiss() else failure = error
                                }
                            }
                            .semantics(mergeDescendants = true) { selected = (option == current) }
                            .testTag("timer.${option.secs}")
                            .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            option.label,
                            modifier = Modifier.weight(1f),
                            color = RC.colors.textPrimary,
                            fontSize = 17.sp,
                        )
                        // The spinner takes priority over the check. While switching from A to B,
                        // B shows the spinner and A keeps its check, because current only changes
                        // when the caller passes a new value.
                        if (changing == option) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = RC.colors.accent,
                                strokeWidth = 2.dp,
                            )
                        } else if (option == current) {
                            // The icon has no content description because the row's selected
                            // semantics already report which option is active.
                            Icon(
                                Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = RC.colors.accent,
                            )
                        }
                    }
                }
            }

            // What disappearing messages can't promise, listed from DisappearingCopy.honestLimits.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RCSpace.xl, vertical = RCSpace.sm)
                    .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
            ) {
                // The parent column merges its semantics, so the intro line and the limits are
                // read as one block.
                Text(
                    "New messages disappear after the time you choose, but:",
                    color = RC.colors.textSecondary,
                    fontSize = 13.sp,
                )
                // Each entry of DisappearingCopy.honestLimits becomes its own bulleted row, in
                // list order.
                for (limit in DisappearingCopy.honestLimits) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // clearAndSetSemantics hides the bullet glyph from screen readers, so only
                        // the limit text is spoken.
                        Text(
                            "•",
                            modifier = Modifier.clearAndSetSemantics {},
                            color = RC.colors.textSecondary,
                            fontSize = 13.sp,
                        )
                        Text(limit, color = RC.colors.textSecondary, fontSize = 13.sp)
                    }
                }
            }

            // This box appears only after an onSelect call has returned an error, and it goes away
            // on the next tap.
            failure?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = RCSpace.lg, vertical = RCSpace.sm)
                        .background(RC.colors.surfaceRaised, RoundedCornerShape(RCRadius.card))
                        .padding(RCSpace.lg),
                    color = RC.colors.danger,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/** Small timer mark; renders nothing when the timer is off. */
@Composable
fun DisappearingTimerIndicator(timer: DisappearingTimer) {
    // The early return emits nothing for OFF, so callers can place the indicator without checking
    // the timer first.
    if (timer == DisappearingTimer.OFF) return
    // clearAndSetSemantics replaces the icon and the short label with a single description from
    // DisappearingCopy.indicatorAccessibility.
    Row(
        modifier = Modifier
            .clearAndSetSemantics { contentDescription = DisappearingCopy.indicatorAccessibility(timer) }
            .testTag("chat.timerIndicator"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Timer,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = RC.colors.textSecondary,
        )
        // shortLabel keeps the mark compact next to chat content; the row uses the full label
        // instead.
        Text(timer.shortLabel, color = RC.colors.textSecondary, fontSize = 12.sp)
    }
}

/** The Contact Info row. */
@Composable
fun DisappearingTimerRow(timer: DisappearingTimer, onClick: () -> Unit) {
    // The merged semantics give a fixed name plus a stateDescription taken from timer.label, so a
    // screen reader announces the setting and its current value together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = "Disappearing Messages"
                stateDescription = timer.label
            }
            .testTag("contactInfo.disappearing")
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decorative icons have null descriptions because the merged row semantics already
        // describe the row.
        Icon(Icons.Outlined.Timer, contentDescription = null, tint = RC.colors.textSecondary)
        Text(
            "Disappearing Messages",
            modifier = Modifier.weight(1f),
            color = RC.colors.textPrimary,
            fontSize = 17.sp,
        )
        // The visible value uses the same timer.label as the stateDescription, so what is shown
        // matches what is spoken.
        Text(timer.label, color = RC.colors.textSecondary, fontSize = 15.sp)
        // The auto-mirrored arrow flips in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = RC.colors.textSecondary,
        )
    }
}
