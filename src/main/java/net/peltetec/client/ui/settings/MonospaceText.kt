/*
 * Renders a string with Material 3 Text in the monospace font family at a fixed 13 sp, so
 * characters line up.
 */
package net.peltetec.client.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** Shows [shown] in a small monospace font. */
@Composable
internal fun MonospaceText(shown: String) {
    Text(
        shown,
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
    )
}
