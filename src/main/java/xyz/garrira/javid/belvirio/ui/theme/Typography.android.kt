/*
 * Builds the font family that appTypography applies to every text style, mapping four weights onto
 * three font resources.
 */
package xyz.garrira.javid.belvirio.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font

import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.yakan_bold
import belvirio.composeapp.generated.resources.yakan_medium
import belvirio.composeapp.generated.resources.yekan_regular

/**
 * SemiBold reuses the yakan_medium file, so SemiBold and Medium text render with the same glyphs;
 * weights not listed resolve to the closest one defined.
 */
@Composable
fun yakanFontFamily(): FontFamily = FontFamily(
    Font(Res.font.yekan_regular, weight = FontWeight.Normal),
    Font(Res.font.yakan_medium, weight = FontWeight.Medium),
    Font(Res.font.yakan_medium, weight = FontWeight.SemiBold),
    Font(Res.font.yakan_bold, weight = FontWeight.Bold),
)
