/*
 * Maps an AppThemeMode to a light or dark Material 3 colour scheme built from the palette in
 * Color.kt, and wraps content in that theme. AppTheme resolves the mode to a Boolean and passes
 * its inverse to SystemAppearance. It then provides right-to-left layout and the dark flag through
 * composition locals before installing MaterialTheme with appTypography. Inside the theme, content
 * gets onBackground as its default content colour and bodyMedium as its default text style, so
 * plain Text needs no explicit styling.
 */
package xyz.garrira.javid.belvirio.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import xyz.garrira.javid.belvirio.core.state.AppThemeMode

// =============================================================================
// Dark color scheme
// =============================================================================
private val DarkColorScheme = darkColorScheme(
    primary = AccentDarkTheme,
    onPrimary = Color(0xFF14101F),
    primaryContainer = AccentSoftDark,
    onPrimaryContainer = AccentDarkTheme,

    secondary = AccentDarkTheme,
    tertiary = AccentDarkTheme,

    background = DarkBackground,
    onBackground = DarkText,
    surface = DarkSurface,
    onSurface = DarkText,
    surfaceVariant = DarkSurfaceAlt,
    onSurfaceVariant = DarkTextSecondary,

    error = ErrorColorDark,

    outline = DarkBorder,
    outlineVariant = DarkDivider,

    surfaceContainer = DarkSurface,
    surfaceContainerHigh = DarkSurfaceAlt,
    surfaceContainerHighest = DarkBorder,
    surfaceContainerLow = DarkSurface,
    surfaceContainerLowest = DarkBackground,
)

// =============================================================================
// Light color scheme
// =============================================================================
private val LightColorScheme = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    primaryContainer = AccentSoft,
    onPrimaryContainer = Accent,

    secondary = Accent,
    tertiary = Accent,

    background = LightBackground,
    onBackground = LightText,
    surface = LightSurface,
    onSurface = LightText,
    surfaceVariant = LightSurfaceAlt,
    onSurfaceVariant = LightTextSecondary,

    error = ErrorColor,

    outline = LightBorder,
    outlineVariant = LightDivider,

    surfaceContainer = LightSurface,
    surfaceContainerHigh = LightSurfaceAlt,
    surfaceContainerHighest = LightBorder,
    surfaceContainerLow = LightSurface,
    surfaceContainerLowest = Color.White,
)

/**
 * Exposes the resolved dark flag to descendants and reads false outside AppTheme. Because it is
 * static, a change in its value recomposes the whole provided subtree rather than only its
 * readers.
 */
val LocalIsDarkTheme = staticCompositionLocalOf { false }

// =============================================================================
// Theme entry point
// =============================================================================
@Composable
fun AppTheme(
    themeMode: AppThemeMode = AppThemeMode.LIGHT,
    content: @Composable () -> Unit,
) {
    val darkTheme = when (themeMode) {
        // SYSTEM defers to the device setting, while LIGHT and DARK ignore it.
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Receives true exactly when the light scheme is chosen; for example, DARK mode passes false.
    SystemAppearance(!darkTheme)

    // Forces right-to-left layout for all content regardless of the device locale.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalIsDarkTheme provides darkTheme,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = appTypography(),
            content = {
                CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground) {
                    // At this point MaterialTheme.typography already resolves to appTypography, so
                    // default text uses the custom family at 14sp, normal weight, with a 20sp line
                    // height.
                    ProvideTextStyle(MaterialTheme.typography.bodyMedium, content)
                }
            },
        )
    }
}
