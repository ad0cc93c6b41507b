/*
 * Produces the Material 3 Typography used by AppTheme, giving all fifteen text roles the same font
 * family plus a custom weight, size and line height in sp. Display, headline and titleLarge roles
 * are bold, the smaller title and label roles are medium or semibold, and body roles are normal.
 */
package xyz.garrira.javid.belvirio.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * It is composable because yakanFontFamily loads font resources through Compose, and it is called
 * from AppTheme each time that function composes.
 */
@Composable
fun appTypography(): Typography {
    val family = yakanFontFamily()
    // The arguments after the weight are font size, then line height, in sp, so titleMedium gets
    // 16sp text on 24sp lines.
    return Typography(
        displayLarge = appTypographyStyle(family, FontWeight.Bold, 57, 64),
        displayMedium = appTypographyStyle(family, FontWeight.Bold, 45, 52),
        displaySmall = appTypographyStyle(family, FontWeight.Bold, 36, 44),
        headlineLarge = appTypographyStyle(family, FontWeight.Bold, 32, 40),
        headlineMedium = appTypographyStyle(family, FontWeight.Bold, 28, 36),
        headlineSmall = appTypographyStyle(family, FontWeight.Bold, 24, 32),
        titleLarge = appTypographyStyle(family, FontWeight.Bold, 22, 28),
        titleMedium = appTypographyStyle(family, FontWeight.SemiBold, 16, 24),
        titleSmall = appTypographyStyle(family, FontWeight.Medium, 14, 20),
        bodyLarge = appTypographyStyle(family, FontWeight.Normal, 16, 24),
        bodyMedium = appTypographyStyle(family, FontWeight.Normal, 14, 20),
        bodySmall = appTypographyStyle(family, FontWeight.Normal, 12, 16),
        labelLarge = appTypographyStyle(family, FontWeight.Medium, 14, 20),
        labelMedium = appTypographyStyle(family, FontWeight.Medium, 12, 16),
        labelSmall = appTypographyStyle(family, FontWeight.Medium, 11, 16),
    )
}

/**
 * Builds a [TextStyle] with the given font, weight, size and line height,
 * and an explicit `letterSpacing = 0.sp`.
 */
private fun appTypographyStyle(
    fontFamily: FontFamily,
    fontWeight: FontWeight,
    fontSizeSp: Int,
    lineHeightSp: Int,
) = TextStyle(
    fontSize = fontSizeSp.sp,
    fontWeight = fontWeight,
    fontFamily = fontFamily,
    letterSpacing = 0.sp,
    lineHeight = lineHeightSp.sp,
)
