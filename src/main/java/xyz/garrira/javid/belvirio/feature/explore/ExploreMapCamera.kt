package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.animation.core.tween
import ovh.plrapps.mapcompose.api.BoundingBox
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.api.visibleBoundingBox
import ovh.plrapps.mapcompose.ui.state.MapState
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.distanceKmTo
import xyz.garrira.javid.belvirio.core.ui.components.map.geoPointFromNormalized
import xyz.garrira.javid.belvirio.core.ui.components.map.toNormalized
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun visibleArea(
    state: MapState,
    fraction: Float,
): MapArea {
    val visible = state.visibleBoundingBox()
    val (x, y) = stripCenter(visible, fraction)
    val center = geoPointFromNormalized(x, y)
    // The width is measured at the strip's own y, because the kilometre distance between the edges
    // depends on y.
    val halfWidthAtLat = halfWidthKm(visible, y)
    return MapArea(center = center, radiusKm = radiusCovering(halfWidthAtLat))
}

internal suspend fun areaAround(
    state: MapState,
    point: GeoPoint,
    fraction: Float,
): MapArea {
    val visible = state.visibleBoundingBox()
    val (_, y) = stripCenter(visible, fraction)
    return MapArea(center = point, radiusKm = radiusCovering(halfWidthKm(visible, y)))
}

/** Center of the top [fraction] of [box], in normalized coordinates. */
fun stripCenter(
    box: BoundingBox,
    fraction: Float,
): Pair<Double, Double> = (box.xLeft + box.xRight) / 2.0 to
    (box.yTop + (box.yBottom - box.yTop) * fraction / 2.0)

fun halfWidthKm(
    box: BoundingBox,
    y: Double,
): Double =
    geoPointFromNormalized(box.xLeft, y).distanceKmTo(
        geoPointFromNormalized(box.xRight, y),
    ) / 2.0

/** Smallest offered radius that covers [km], or the largest one. */
fun radiusCovering(km: Double): Double = radiusOptionsKm.firstOrNull { it >= km } ?: radiusOptionsKm.last()

internal suspend fun fitArea(
    state: MapState,
    center: GeoPoint,
    radiusKm: Double,
    visibleFraction: Float,
) {
    val circle = circlePoints(center, radiusKm)
    val minX = circle.minOf { it.first }
    val maxX = circle.maxOf { it.first }
    val minY = circle.minOf { it.second }
    val maxY = circle.maxOf { it.second }
    val spanY = maxY - minY
    val top = minY - spanY * 0.08
    val padX = (maxX - minX) * 0.08
    // Scales the padded circle height (8% above and below) so it fills only the top
    // visibleFraction of the viewport. The fraction is clamped to at least 0.2, so the box is at
    // most five times taller. For spanY 0.01 and fraction 0.5, bottom is top + 0.0232.
    val bottom = top + spanY * (1 + 2 * 0.08) / visibleFraction.coerceIn(0.2f, 1f)
    state.scrollTo(
        BoundingBox(
            minX - padX,
            top,
            maxX + padX,
            bottom,
        ),
        animationSpec = tween(450),
    )
}

/** Fit a set of normalized points into the visible part of the viewport, the top
 *  [visibleFraction] of the map. [minSpan] keeps a single result box-sized. */
internal suspend fun fitCamera(
    state: MapState,
    points: List<Pair<Double, Double>>,
    visibleFraction: Float,
    minSpan: Double = MIN_SPAN,
) {
    if (points.isEmpty()) return
    val minX = points.minOf { it.first }
    val maxX = points.maxOf { it.first }
    val minY = points.minOf { it.second }
    val maxY = points.maxOf { it.second }
    // Without minSpan, a single point or identical points would give a zero-size box.
    val spanX = maxOf(maxX - minX, minSpan)
    val spanY = maxOf(maxY - minY, minSpan)
    val cx = (minX + maxX) / 2.0
    val cy = (minY + maxY) / 2.0
    val width = spanX * 1.3
    // The box reaches below the points so that they land in the top visibleFraction
    // of the screen, with a little padding above and below.
    val top = cy - spanY / 2.0 - spanY * 0.35
    // For spanY 0.01 and fraction 0.5, the padded extent is 0.0165, giving a height of 0.033.
    val height = (cy + spanY / 2.0 + spanY * 0.3 - top) /
        visibleFraction.coerceIn(0.2f, 1f)
    state.scrollTo(
        BoundingBox(cx - width / 2.0, top, cx + width / 2.0, top + height),
        animationSpec = tween(450),
    )
}

/** Polygon approximation of a circle around [center], in normalized coordinates. The
 *  longitude span is adjusted for the center's latitude. */
fun circlePoints(
    center: GeoPoint,
    radiusKm: Double,
): List<Pair<Double, Double>> {
    val kmPerDegLat = 111.32
    val dLat = radiusKm / kmPerDegLat
    // The longitude offset grows by 1/cos(latitude), so it doubles at 60 degrees and grows without
    // limit near the poles.
    val dLon = radiusKm / (cos(center.latitude * PI / 180.0) * kmPerDegLat)
    // 0..72 is inclusive, so there are 73 points and the last repeats the first, closing the ring
    // every 5 degrees.
    return (0..72).map { i ->
        val angle = i * (2 * PI) / 72
        GeoPoint(
            center.latitude + sin(angle) * dLat,
            center.longitude + cos(angle) * dLon,
        ).toNormalized()
    }
}
