package net.peltetec.client.ui.theme

import androidx.compose.ui.graphics.Color

// Design tokens: the light and dark palettes.

// ── Light ────────────────────────────────────────────────────────────────────
val lightColors = RCColors(
    surface = Color(0xFFF6F8F8),
    surfaceRaised = Color(0xFFFFFFFF),
    surfaceSunken = Color(0xFFEDF1F1),
    textPrimary = Color(0xFF15201C),
    textSecondary = Color(0xFF5E6D68),
    textTertiary = Color(0xFF7A8882),
    textOnAccent = Color(0xFFFFFFFF),
    accent = Color(0xFF35705D),
    accentMuted = Color(0xFFDCEBE4),
    accentOnMuted = Color(0xFF1B3B30),
    accentOnMutedSecondary = Color(0xFF3F6656),
    warning = Color(0xFF8C5F1F),
    danger = Color(0xFFA8402F),
    separator = Color(0x1415201C),
    shadow = Color(0x12142822),
)

// ── Dark ─────────────────────────────────────────────────────────────────────
val darkColors = RCColors(
    surface = Color(0xFF14181A),
    surfaceRaised = Color(0xFF1E2426),
    surfaceSunken = Color(0xFF0E1113),
    textPrimary = Color(0xFFEAEEEC),
    textSecondary = Color(0xFF8A9993),
    textTertiary = Color(0xFF6A7973),
    textOnAccent = Color(0xFF0E1513),
    accent = Color(0xFF7FB8A6),
    accentMuted = Color(0xFF223029),
    accentOnMuted = Color(0xFFCFE3DA),
    accentOnMutedSecondary = Color(0xFFA9C4B8),
    warning = Color(0xFFD8B46A),
    danger = Color(0xFFE08B7A),
    separator = Color(0x1AEAEEEC),
    shadow = Color(0x66000000),
)
