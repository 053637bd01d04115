/*
 * Shows a relay invite decision in an alert dialog whose confirm button stays disabled for a short
 * arm delay. The delay depends on the decision kind and on whether this is the first prompt shown.
 * A coroutine effect keyed on the prompt flips the armed state. Confirm hands the current prompt
 * back, while cancel and outside dismissal both call onCancel.
 */
package net.peltetec.client.ui.onboarding

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import net.peltetec.client.model.RelayInviteDecision
import net.peltetec.client.service.RelayInviteController
import net.peltetec.client.ui.theme.RC

private const val IDENTITY_STEP_ARM_MS = 1_000L
private const val REPLACED_PROMPT_ARM_MS = 500L

@Composable
fun InviteConfirmDialog(
    prompt: RelayInviteController.Prompt,
    onConfirm: (RelayInviteController.Prompt) -> Unit,
    onCancel: () -> Unit,
) {
    val buttons = prompt.decision.buttons
    val isIdentityStep = prompt.decision is RelayInviteDecision.IdentityChange ||
        prompt.decision is RelayInviteDecision.IdentityChangeConfirm
    // Keeps the first prompt object across recompositions, so any later instance counts as a
    // replacement by reference, even if equal.
    val initialPrompt = remember { prompt }
    // Identity steps take precedence: a replaced IdentityChange prompt waits 1000 ms, not 500, and
    // the first ordinary prompt arms at once.
    val armDelayMs = when {
        isIdentityStep -> IDENTITY_STEP_ARM_MS
        prompt !== initialPrompt -> REPLACED_PROMPT_ARM_MS
        else -> 0L
    }
    // The confirm button stays disabled until armDelayMs has passed for this prompt.
    val confirmArmed = remember(prompt) { mutableStateOf(armDelayMs == 0L) }
    if (armDelayMs > 0) {
        // Keyed on prompt, so a new prompt cancels the pending delay and restarts it, matching the
        // state reset by remember(prompt).
        LaunchedEffect(prompt) {
            delay(armDelayMs)
            confirmArmed.value = true
        }
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            val label = buttons.confirm
            if (label != null) {
                // A null confirm label leaves the dialog with only the cancel button.
                TextButton(onClick = { onConfirm(prompt) }, enabled = confirmArmed.value) {
                    Text(
                        text = label,
                        color = when {
                            // The disabled colour wins over the destructive colour until the
                            // button arms.
                            !confirmArmed.value -> RC.colors.textTertiary
                            buttons.destructive -> RC.colors.danger
                            else -> RC.colors.accent
                        },
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(
                    buttons.cancel,
                    color = RC.colors.accent,
                    fontWeight = if (buttons.cancelIsDefault) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        },
        title = { Text(prompt.decision.title) },
        text = { Text(prompt.decision.message) },
    )
}
