/*
 * Label for the save-identity row, drawn in the accent colour when a pin can be entered and in the
 * tertiary text colour otherwise.
 */
package net.peltetec.client.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import net.peltetec.client.ui.theme.RC

@Composable
private fun RowScope.SaveIdentityLabel(canEnterPin: Boolean) {
    Text(
        "Save server identity",
        color = if (canEnterPin) RC.colors.accent else RC.colors.textTertiary,
        fontSize = 16.sp,
    )
}
