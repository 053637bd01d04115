package net.peltetec.client.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic colour set.
 */
@Immutable
data class RCColors(
    // Surfaces.
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,

    // Text hierarchy.
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    /** Text drawn on a solid [accent] fill. */
    val textOnAccent: Color,

    // Brand.
    val accent: Color,
    val accentMuted: Color,
    /** Text read across [accentMuted]. */
    val accentOnMuted: Color,
    /** Secondary text across [accentMuted]. */
    val accentOnMutedSecondary: Color,

    // Status.
    val warning: Color,
    val danger: Color,

    // Hairlines and the shadow tint.
    val separator: Color,
    val shadow: Color,
)
