// Stand-in: icons-lucide 1.1.0 (the only version served) lacks MapPinPen; this is a plain placeholder
// drawing of a map pin with a pen stroke, in the 24 × 24 outline style of the set.
package com.composables.icons.lucide

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Lucide.MapPinPen: ImageVector by lazy {
    ImageVector.Builder("MapPinPen", 24.dp, 24.dp, 24f, 24f).apply {
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            // Pin outline: a circle-topped drop with its tip at (10, 21).
            moveTo(10f, 21f)
            curveTo(6f, 17f, 3f, 13.5f, 3f, 10f)
            arcTo(7f, 7f, 0f, false, true, 17f, 10f)
            // Pen: a short diagonal stroke at the lower right.
            moveTo(14f, 20f)
            lineTo(20f, 14f)
            moveTo(10f, 10f)
            lineTo(10.01f, 10f)
        }
    }.build()
}
