package net.peltetec.client.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/// Route the tokens into Material 3 defaults (for anything we don't theme by hand),
/// and expose them through a CompositionLocal for the app's own components.
val LocalRCColors = staticCompositionLocalOf { lightColors }

/**
 * Both the local and MaterialTheme take the same `c`, so the app's own components and stock
 * Material ones never disagree on light or dark.
 */
@Composable
fun PelteTecTheme(dark: Boolean, content: @Composable () -> Unit) {
    val c = if (dark) darkColors else lightColors
    // No dynamic color: the palette is fixed.
    CompositionLocalProvider(LocalRCColors provides c) {
        MaterialTheme(
            colorScheme = scheme(c, dark),
            content = content,
        )
    }
}

private fun scheme(c: RCColors, dark: Boolean): ColorScheme {
    // Starting from the stock scheme for the mode keeps every role not overridden below consistent
    // with that mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Background and surface share one token, as do both outlines, so Material components add no
    // extra tones.
    return base.copy(
        primary = c.accent,
        onPrimary = c.textOnAccent,
        primaryContainer = c.accentMuted,
        onPrimaryContainer = c.accentOnMuted,
        background = c.surface,
        onBackground = c.textPrimary,
        surface = c.surface,
        onSurface = c.textPrimary,
        surfaceVariant = c.surfaceSunken,
        onSurfaceVariant = c.textSecondary,
        surfaceContainer = c.surfaceRaised,
        error = c.danger,
        onError = c.textOnAccent,
        outline = c.separator,
        outlineVariant = c.separator,
    )
}
