package net.peltetec.client.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared tab-bar metrics.
 */
object RCTabBarMetrics {
    /** Tab bar height. */
    val barHeight = 62.dp

    /** Rim inset: the gap between a pill's edge and a tab cell's edge. */
    val inset = 4.dp

    /** Tab slot width the glyph+label stack centers in. */
    val itemWidth = 80.dp

    /** Minimum bottom clearance below a floating tab bar. */
    val minBottomGap = 16.dp

    /** Glyph size for tab icons. */
    val glyph = 26.dp

    /** Tab label style: 12 sp medium, no letter spacing, 14 sp line height. */
    val label = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        lineHeight = 14.sp,
    )
}
