/*
 * Shows a saved relay pin as 13sp monospace text in the theme's primary text color.
 */
package net.peltetec.client.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import net.peltetec.client.service.SavedRelayPin
import net.peltetec.client.ui.theme.RC

@Composable
private fun SavedPinText(saved: SavedRelayPin) {
    // Monospace gives every character of the pin the same width.
    Text(
        saved.pin,
        color = RC.colors.textPrimary,
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
    )
}
