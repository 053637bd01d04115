/*
 * Shows a modal bottom sheet with a header row (a Cancel button and a centered title) above a
 * single row of round icon tiles, one per attachment source. AttachSheet picks which tiles appear
 * from which callbacks are non-null, and it wraps each callback so that onDismiss runs first.
 * AttachButton draws one tile and reports taps through its onClick. Colors and spacing come from
 * the RC and RCSpace theme objects.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.ReportGmailerrorred
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * Bottom sheet offering the ways to attach something to a chat message.
 *
 * [onCamera] adds a "Camera" button, [onPhoto] a "Photo" button,
 * [onPhotoAsFile] a "Send as file" button and [onFile] a "File" button.
 * Each button dismisses the sheet before calling its callback.
 * A null [onPhotoAsFile] / [onFile] / [onCamera] simply hides that option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachSheet(
    onPhoto: () -> Unit,
    onPhotoAsFile: (() -> Unit)?,
    onFile: (() -> Unit)?,
    onDismiss: () -> Unit,
    onCamera: (() -> Unit)? = null,
) {
    // A swipe-down or scrim tap also calls onDismiss, the same callback used by Cancel and by
    // every tile, so the caller's own visibility state is the one switch that closes the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = RC.colors.surface,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = RCSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // weight(1f) gives the title the width left over after Cancel, and the 72dp end
            // padding shifts its centered text back toward the row's middle; changing the Cancel
            // label or button size unbalances this number.
            Text(
                "Attach",
                color = RC.colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).padding(end = 72.dp),
            )
        }
        // SpaceEvenly spreads however many tiles are present, one to four depending on the null
        // callbacks, evenly across the width.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = RCSpace.lg, vertical = RCSpace.xl),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // First tile: take a photo now.
            if (onCamera != null) AttachButton(Icons.Outlined.PhotoCamera, "Camera", "attach.camera") { onDismiss(); onCamera() }
            // Photo is the only tile with no null check, so the sheet always offers at least this
            // option; like the others, it calls onDismiss before the action.
            AttachButton(Icons.Outlined.Image, "Photo", "attach.photo") { onDismiss(); onPhoto() }
            if (onPhotoAsFile != null) AttachButton(Icons.Outlined.ReportGmailerrorred, "Send as file", "attach.photoAsFile") { onDismiss(); onPhotoAsFile() }
            if (onFile != null) AttachButton(Icons.Outlined.Description, "File", "attach.file") { onDismiss(); onFile() }
        }
    }
}

@Composable
private fun AttachButton(icon: ImageVector, title: String, tag: String, onClick: () -> Unit) {
    // The clickable, test tag and padding sit on the whole Column, so the circle, the label and
    // the space around them form one tap target, found in UI tests by the tag strings passed from
    // AttachSheet.
    Column(
        Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(RCSpace.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(56.dp)
                .background(RC.colors.accentMuted, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because clickable merges the tile's children, so the
            // title text below labels the whole tile for accessibility.
            Icon(icon, contentDescription = null, tint = RC.colors.accentOnMuted)
        }
        Text(
            title,
            color = RC.colors.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = RCSpace.sm),
        )
    }
}
