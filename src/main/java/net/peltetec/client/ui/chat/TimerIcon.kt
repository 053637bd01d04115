/*
 * Draws the disappearing-messages timer icon in the accent colour, outlined for OFF and filled for
 * any other setting.
 */
package net.peltetec.client.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer as FilledTimer
import androidx.compose.material.icons.outlined.Timer as OutlinedTimer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.ui.theme.RC

/**
 * With a null description the icon is decorative, so the enclosing control must supply any spoken
 * label.
 */
@Composable
private fun TimerIcon(timer: DisappearingTimer) {
    // Outlined while the timer is off, filled once it is set.
    Icon(
        if (timer == DisappearingTimer.OFF) Icons.Outlined.OutlinedTimer else Icons.Filled.FilledTimer,
        null,
        tint = RC.colors.accent,
    )
}
