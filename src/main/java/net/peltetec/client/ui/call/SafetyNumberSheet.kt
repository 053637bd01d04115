/*
 * Shows the call's safety number in an alert dialog, where both the Close button and any dismiss
 * request call onDismiss, with the instruction line placed above the monospaced rows that
 * SafetyNumberFormat.lines produces.
 */
package net.peltetec.client.ui.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.SafetyNumberFormat
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * Dialog showing the call's safety number, split into lines by [SafetyNumberFormat.lines].
 * When [digits] is null only the instruction text is shown.
 */
@Composable
fun SafetyNumberSheet(
    digits: String?,
    onDismiss: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    title = { Text(CallCopy.compareSafety) },
    text = {
        Column(verticalArrangement = Arrangement.spacedBy(RCSpace.sm), horizontalAlignment = Alignment.Start) {
            Text("Read the numbers aloud. They should be the same on both phones.", color = RC.colors.textSecondary)
            digits?.let {
                // Each string returned by SafetyNumberFormat.lines becomes its own Text, so how
                // the digits are grouped into rows is decided entirely by that function.
                for (line in SafetyNumberFormat.lines(it)) {
                    // Monospace gives every digit equal width, so rows of equal length line up
                    // column by column for reading aloud.
                    Text(line, color = RC.colors.textPrimary, fontSize = 26.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    },
)
