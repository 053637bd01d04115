/*
 * Renders a settings row that starts key rotation, with a footnote, an optional error line and a
 * confirmation dialog. Everything is driven by the state flow of RotateKeysModel, collected as
 * Compose state so each new value recomposes the UI. Tapping the row calls model.tap(), and only
 * while state.enabled is true. The dialog shows while state.confirming is true. Cancel and dismiss
 * both call model.cancel(), but the confirm button only calls the caller's onConfirm.
 */
package net.peltetec.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.KeyRotationCopy
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * The "Rotate keys" settings row and its confirm dialog.
 */
@Composable
internal fun RotateKeysRow(model: RotateKeysModel, onConfirm: () -> Unit) {
    // Delegating with by makes every read of state below track the flow, so an emission redraws
    // all three parts together.
    val state by model.state.collectAsState()
    Column(Modifier.fillMaxWidth()) {
        // The footnote is set as the row's stateDescription, so screen readers announce it with
        // the row.
        ListItem(
            headlineContent = { Text("Rotate keys") },
            leadingContent = { Icon(Icons.Filled.Autorenew, null, tint = if (state.enabled) RC.colors.accent else RC.colors.textSecondary) },
            colors = ListItemDefaults.colors(
                containerColor = Color.Transparent,
                headlineColor = if (state.enabled) RC.colors.textPrimary else RC.colors.textSecondary,
            ),
            modifier = Modifier
                .clickable(enabled = state.enabled) { model.tap() }
                .semantics { stateDescription = state.footnote },
        )
        // clearAndSetSemantics removes this visible copy from the accessibility tree, so the
        // footnote is not read a second time.
        Text(
            text = state.footnote,
            color = RC.colors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(start = RCSpace.lg, end = RCSpace.lg, bottom = RCSpace.md)
                .clearAndSetSemantics { },
        )
        // The error line takes up space only while state.error is non-null.
        state.error?.let {
            Text(
                it,
                color = RC.colors.danger,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = RCSpace.lg, end = RCSpace.lg, bottom = RCSpace.md),
            )
        }
    }

    // Confirming does not call the model here, so closing the dialog is left to onConfirm or the
    // model's next state.
    if (state.confirming) {
        AlertDialog(
            onDismissRequest = { model.cancel() },
            title = { Text(KeyRotationCopy.confirmTitle) },
            text = { Text(KeyRotationCopy.confirmMessage) },
            confirmButton = { TextButton(onClick = onConfirm) { Text(KeyRotationCopy.confirmAction) } },
            dismissButton = { TextButton(onClick = { model.cancel() }) { Text(KeyRotationCopy.cancel) } },
        )
    }
}
