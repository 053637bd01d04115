package net.peltetec.client.ui.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import net.peltetec.client.ui.theme.RC

/** Label of the Accept button, dimmed while the request can't be accepted. */
private fun acceptButtonLabel(canAccept: Boolean): @Composable RowScope.() -> kotlin.Unit = {
  val tone: Color = if (canAccept) RC.colors.accent else RC.colors.textTertiary
  Text(text = "Accept", color = tone)
}
