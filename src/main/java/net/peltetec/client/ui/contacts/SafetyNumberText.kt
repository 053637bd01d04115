package net.peltetec.client.ui.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.SafetyNumberFormat
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * Renders the safety number as monospace lines. Screen readers get a single "Safety number" node whose
 * state is the spoken form of the digits.
 */
internal class SafetyNumberText(private val digits: String) {
    @Composable
    operator fun invoke() {
        // The lines and the spoken form are both recomputed from digits on every composition.
        val lines = SafetyNumberFormat.lines(digits)
        Text(
            text = lines.joinToString("\n"),
            fontFamily = FontFamily.Monospace,
            fontSize = 17.sp,
            lineHeight = 26.sp,
            color = RC.colors.textPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .padding(RCSpace.lg)
                .semantics {
                    // The visible text is not read aloud. This labels the node, and the state
                    // below carries the digits, so monospace line breaks never reach the screen
                    // reader.
                    contentDescription = "Safety number"
                    stateDescription = SafetyNumberFormat.spoken(digits)
                },
        )
    }
}
