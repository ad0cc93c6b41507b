package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale, in dp. One source of truth so screens stay visually aligned. */
object Space {
    /**
     * Steps go up by 4dp through lg, then jump 8dp to xl.
     */
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    /** Standard horizontal page gutter. */
    val page: Dp = 16.dp
}
