/*
 * Defines fixed, fully opaque colours (alpha byte FF) that Theme.kt assembles into the light and
 * dark Material colour schemes; most roles have a light value and a dark counterpart.
 */
package xyz.garrira.javid.belvirio.ui.theme

import androidx.compose.ui.graphics.Color

// =============================================================================
// Colors
// =============================================================================
val Accent = Color(0xFF7C3AED)
/**
 * AccentDarkTheme is the dark scheme's primary and onPrimaryContainer, while AccentSoftDark fills
 * its primaryContainer.
 */
val AccentDarkTheme = Color(0xFFA78BFA)
val AccentSoft = Color(0xFFF3EEFE)
val AccentSoftDark = Color(0xFF2A2140)

val LightBackground = Color(0xFFFFFFFF)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceAlt = Color(0xFFF5F5F7)
val LightBorder = Color(0xFFE4E4E9)
val LightDivider = Color(0xFFEFEFF2)
val LightText = Color(0xFF16161D)
val LightTextSecondary = Color(0xFF6B6B76)

/**
 * DarkBorder also serves as surfaceContainerHighest, and DarkBackground as surfaceContainerLowest,
 * in the dark scheme.
 */
val DarkBackground = Color(0xFF0F0F12)
val DarkSurface = Color(0xFF16161B)
val DarkSurfaceAlt = Color(0xFF1F1F26)
val DarkBorder = Color(0xFF30303A)
val DarkDivider = Color(0xFF24242C)
val DarkText = Color(0xFFF3F3F6)
val DarkTextSecondary = Color(0xFFA1A1AC)

val SuccessColor = Color(0xFF0E9F6E)
val SuccessColorDark = Color(0xFF34D399)
val WarningColor = Color(0xFFD97706)
/**
 * ErrorColor and ErrorColorDark become the error role of the light and dark schemes respectively.
 */
val ErrorColor = Color(0xFFDC2626)
val ErrorColorDark = Color(0xFFF87171)
