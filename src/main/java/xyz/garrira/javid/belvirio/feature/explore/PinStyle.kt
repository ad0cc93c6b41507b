package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A map pin's fill color and icon. */
data class PinStyle(val color: Color, val icon: ImageVector)
