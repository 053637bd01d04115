package net.peltetec.client.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import net.peltetec.client.model.ComposerState
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCType

/**
 * The outlined message field. Border *color* carries the security state: `r.separator` on a
 * secure draft, [warn] otherwise. Keyboard flags follow [IncognitoKeyboard]; there is no
 * keyboard action, so Enter inserts a newline (at most six lines) — only the Send button sends.
 * [recordingActive] is handed to the draft haptics on every edit.
 */
@Composable
internal fun MessageFieldContent(
    fieldModifier: Modifier,
    recordingActive: Boolean,
    warn: Color,
    incognito: Boolean,
    composerDelegate: MutableState<ComposerState>,
    textDelegate: MutableState<String>,
) {
    val composerState by composerDelegate
    // Each edit passes the old and new text through the draft haptics, and the returned string is
    // what gets stored.
    var inputText by textDelegate
    // Both focused and unfocused borders use this color, so focusing the field never hides a
    // non-secure state.
    val borderColor = if (composerState == ComposerState.Secure) RC.colors.separator else warn
    // The field sits inside the incognito scope so its keyboard flags match the keyboard options
    // passed below.
    IncognitoKeyboard.Scope(incognito) {
        OutlinedTextField(
            value = inputText,
            onValueChange = {
                inputText = RecordHaptics.typed(recordingActive, inputText, it)
            },
            modifier = fieldModifier.fillMaxWidth().semantics {
                // Announces whether the draft is encrypted.
                stateDescription = if (composerState == ComposerState.Secure) {
                    "Encrypted"
                } else {
                    // Non-secure states speak the placeholder text, so screen-reader users hear
                    // the same wording sighted users see.
                    composerState.placeholder
                }
            },
            placeholder = {
                Text(
                    composerState.placeholder,
                    color = RC.colors.textTertiary,
                    style = RCType.messageBody,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            keyboardOptions = IncognitoKeyboard.keyboardOptions(incognito),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = borderColor,
                unfocusedBorderColor = borderColor,
            ),
            singleLine = false,
            maxLines = 6,
        )
    }
}
