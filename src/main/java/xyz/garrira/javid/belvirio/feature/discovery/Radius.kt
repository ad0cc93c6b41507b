package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radius scale shared by screens. */
object Radius {
    /**
     * Same radius on all four corners.
     */
    val sm: RoundedCornerShape = RoundedCornerShape(8.dp)
    val md: RoundedCornerShape = RoundedCornerShape(12.dp)
}
