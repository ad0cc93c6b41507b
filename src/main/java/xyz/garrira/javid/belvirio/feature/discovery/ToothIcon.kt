/*
 * Builds two 24-by-24 tooth vector icons, an outline and a solid version, from the same closed
 * path. Because they share one outline, swapping them keeps the shape in place.
 */
@file:JvmName("ToothIconKt")

package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Built on first read through lazy and then cached.
 */
val ToothOutlined: ImageVector by lazy {
    ImageVector.Builder(
        name = "ToothOutlined",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // With fill null the inside stays transparent and only the rounded 1.8-unit black stroke
        // is drawn. At the default size, 24 viewport units map to 24 dp, so the stroke is 1.8 dp.
        path(
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // The path runs from the top-left crown down the left root to y 20.8, then up to the
            // notch at (12, 15.9), and down the right root. It climbs the right side and dips to
            // (12, 4.2) before closing, mirrored about x = 12.
            moveTo(7.6f, 3.2f)
            curveTo(5.2f, 3.2f, 3.6f, 5.1f, 3.6f, 7.6f)
            curveTo(3.6f, 10.0f, 4.6f, 11.6f, 5.1f, 13.6f)
            curveTo(5.7f, 16.1f, 5.9f, 20.8f, 7.9f, 20.8f)
            curveTo(9.7f, 20.8f, 9.7f, 15.9f, 12.0f, 15.9f)
            curveTo(14.3f, 15.9f, 14.3f, 20.8f, 16.1f, 20.8f)
            curveTo(18.1f, 20.8f, 18.3f, 16.1f, 18.9f, 13.6f)
            curveTo(19.4f, 11.6f, 20.4f, 10.0f, 20.4f, 7.6f)
            curveTo(20.4f, 5.1f, 18.8f, 3.2f, 16.4f, 3.2f)
            curveTo(14.5f, 3.2f, 13.6f, 4.2f, 12.0f, 4.2f)
            curveTo(10.4f, 4.2f, 9.5f, 3.2f, 7.6f, 3.2f)
            close()
        }
    }.build()
}

val ToothFilled: ImageVector by lazy {
    ImageVector.Builder(
        name = "ToothFilled",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // These are the same points as the outline but filled with no stroke. The solid shape
        // therefore sits 0.9 units inside the outline's outer edge.
        path(fill = SolidColor(Color.Black)) {
            moveTo(7.6f, 3.2f)
            curveTo(5.2f, 3.2f, 3.6f, 5.1f, 3.6f, 7.6f)
            curveTo(3.6f, 10.0f, 4.6f, 11.6f, 5.1f, 13.6f)
            curveTo(5.7f, 16.1f, 5.9f, 20.8f, 7.9f, 20.8f)
            curveTo(9.7f, 20.8f, 9.7f, 15.9f, 12.0f, 15.9f)
            curveTo(14.3f, 15.9f, 14.3f, 20.8f, 16.1f, 20.8f)
            curveTo(18.1f, 20.8f, 18.3f, 16.1f, 18.9f, 13.6f)
            curveTo(19.4f, 11.6f, 20.4f, 10.0f, 20.4f, 7.6f)
            curveTo(20.4f, 5.1f, 18.8f, 3.2f, 16.4f, 3.2f)
            curveTo(14.5f, 3.2f, 13.6f, 4.2f, 12.0f, 4.2f)
            curveTo(10.4f, 4.2f, 9.5f, 3.2f, 7.6f, 3.2f)
            close()
        }
    }.build()
}
