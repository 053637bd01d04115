/*
 * Renders one warning string as a padded line of text, in the theme's row-subtitle style and
 * warning color.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

internal class WarningLineItem(private val line: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The text is shown as given, with no truncation here; an empty string still takes its
        // horizontal and vertical padding.
        Text(
            line,
            modifier = Modifier.padding(horizontal = RCSpace.lg, vertical = RCSpace.xs),
            style = RCType.rowSubtitle,
            color = RC.colors.warning,
        )
    }
}
