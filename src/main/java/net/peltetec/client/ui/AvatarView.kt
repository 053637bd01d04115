package net.peltetec.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import net.peltetec.client.model.Avatar
import net.peltetec.client.ui.theme.RC

/**
 * Colored circle with an initial — the grid-view tile avatar.
 *
 * Tint lane 0 keeps the palette's own accent; other lanes use
 * `accentOnMuted`. Decorative only — the caller's content
 * description covers it.
 */
@Composable
fun AvatarView(name: String, size: Dp, modifier: Modifier = Modifier) {
    val tint = if (Avatar.tintIndex(name) == 0) RC.colors.accent else RC.colors.accentOnMuted
    // The initial is 0.4× the tile size.
    val fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() }
    // Clip comes before background so the fill is painted only inside the circle; swapped, it
    // would paint a square. The empty clearAndSetSemantics removes the initial from the
    // accessibility tree, so only the caller's description is read.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(RC.colors.accentMuted)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // One line keeps a wide initial from wrapping inside the fixed-size circle. A 40.dp tile
        // gives a 16.sp initial at font scale 1.
        Text(
            text = Avatar.initial(name),
            color = tint,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
