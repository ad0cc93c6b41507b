/*
 * Supplies a prebuilt composable lambda that draws the cropper's close icon.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Tinted white for dark backgrounds, and its accessibility label is hardcoded here rather than
 * loaded from a string resource.
 */
internal val cropperCloseIcon: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Rounded.Close, contentDescription = "بستن", tint = Color.White)
}
