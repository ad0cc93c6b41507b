package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.addPath
import ovh.plrapps.mapcompose.api.removePath
import ovh.plrapps.mapcompose.ui.state.MapState
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.categoryIcon
import xyz.garrira.javid.belvirio.feature.discovery.Space
import kotlin.math.sqrt

private fun MutableState<Job?>.flyTo(
    scope: CoroutineScope,
    target: GeoPoint,
    from: GeoPoint?,
    resetAfter: Boolean,
    mapState: MapState?,
    markerSize: Float,
    userLocation: GeoPoint?,
) {
    // Cancelling first leaves only one flight running, so a new target replaces the current
    // animation.
    value?.cancel()
    value = scope.launch {
        flyToAnimation(
            target = target,
            from = from,
            userLocation = userLocation,
            resetAfter = resetAfter,
            mapState = mapState,
            markerSize = markerSize,
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.fullMapTripOverlay(
    business: Business,
    z: Boolean,
    userLocation: GeoPoint?,
    onTripClick: (GeoPoint) -> Unit,
    onReturnToGroup: () -> Unit,
    groupPoint: GeoPoint,
    alpha: Animatable<Float, *>,
) {
    val categoryIcon = business.categoryIcon()
    TripControls(
        icon = categoryIcon,
        z = z,
        onPrimaryClick = { if (userLocation != null) onTripClick(userLocation) else onReturnToGroup() },
        onSecondaryClick = { onTripClick(groupPoint) },
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = Space.page, bottom = maxHeight * 0.38f + Space.lg)
            .graphicsLayer { this.alpha = alpha.value },
    )
}

/** linear interpolation between two geographic points (degree-space approximation) */
private fun lerp(a: Pair<Double, Double>, b: Pair<Double, Double>, t: Double): Pair<Double, Double> =
    (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t)

/**
 * Points along a gently curved arc from [a] to [b], bulging perpendicular to the chord.
 * The bulge always goes to the side whose perpendicular has a non-positive y-component.
 */
fun arcPoints(
    a: Pair<Double, Double>,
    b: Pair<Double, Double>,
    segments: Int = 40,
): List<Pair<Double, Double>> {
    val dx = b.first - a.first
    val dy = b.second - a.second
    val length = sqrt(dx * dx + dy * dy)
    // Returning two identical points keeps pointOnArc and drawRoute working, since both need at
    // least one segment.
    if (length == 0.0) return listOf(a, b)

    var nx = -dy / length
    var ny = dx / length
    // prefer the perpendicular with a non-positive y-component
    if (ny > 0) {
        nx = -nx
        ny = -ny
    }
    val bulge = length * 0.20
    val controlPoint = ((a.first + b.first) / 2 + nx * bulge) to ((a.second + b.second) / 2 + ny * bulge)

    // Quadratic Bézier. For a = (0,0), b = (10,0), the normal flips to (0,-1), the control point
    // is (5,-2), and the midpoint at u = 0.5 is (5,-1).
    return (0..segments).map { step ->
        val u = step.toDouble() / segments
        val inverseU = 1 - u
        (
            inverseU * inverseU * a.first + 2 * inverseU * u * controlPoint.first + u * u * b.first
            ) to (
            inverseU * inverseU * a.second + 2 * inverseU * u * controlPoint.second + u * u * b.second
            )
    }
}

/** point at fraction [t] (0..1) along the sampled [arc] polyline */
fun pointOnArc(arc: List<Pair<Double, Double>>, t: Float): Pair<Double, Double> {
    val scaled = t.coerceIn(0f, 1f) * (arc.size - 1)
    // Capping at size - 2 keeps i + 1 in range, so t = 1 gives i = size - 2 with fraction 1 and
    // returns the last point. The arc needs at least two points.
    val i = scaled.toInt().coerceAtMost(arc.size - 2)
    return lerp(arc[i], arc[i + 1], (scaled - i).toDouble())
}

/** three-stop route gradient: first → second (t≈.5) → third */
private fun routeColor(colors: Triple<Color, Color, Color>, t: Float): Color =
    if (t < 0.5f) lerp(colors.first, colors.second, t * 2) else lerp(colors.second, colors.third, (t - 0.5f) * 2)

/**
 * Adds the route segments completed since [alreadyDrawn] and redraws the partial head
 * segment. Returns how many segments are fully drawn.
 */
private fun MapState.drawRoute(
    arc: List<Pair<Double, Double>>,
    progress: Float,
    colors: Triple<Color, Color, Color>,
    alreadyDrawn: Int = 0,
): Int {
    val total = arc.size - 1
    val p = progress.coerceIn(0f, 1f)
    // With 41 points, total is 40, so progress 0.5 gives 20 full segments (route0..route19) plus a
    // head from arc[20].
    val fullyDrawn = (p * total).toInt().coerceAtMost(total)
    // Passing the previous return value as alreadyDrawn adds only new segments; if progress falls
    // below it, the loop is empty and earlier segments stay.
    for (i in alreadyDrawn until fullyDrawn) {
        addPath(
            id = "$PATH_ROUTE$i",
            width = 5.dp,
            color = routeColor(colors, (i + .5f) / total),
        ) { addPoints(listOf(arc[i], arc[i + 1])) }
    }
    // The head is replaced on every call because its end moves with progress. At progress 1 no new
    // head is drawn.
    removePath(PATH_ROUTE_HEAD)
    if (fullyDrawn < total) {
        val headEnd = pointOnArc(arc, progress)
        addPath(
            id = PATH_ROUTE_HEAD,
            width = 5.dp,
            color = routeColor(colors, progress),
        ) { addPoints(listOf(arc[fullyDrawn], headEnd)) }
    }
    return fullyDrawn
}

/** removes the route segments, the head and the chevron */
private fun MapState.clearRoute() {
    // Removes ids route0 through route39, which covers every segment of an arc built with the
    // default 40 segments of arcPoints.
    repeat(40) { removePath("$PATH_ROUTE$it") }
    removePath(PATH_ROUTE_HEAD)
    removePath(PATH_ROUTE_ARROW)
}

/**
 * Draws a chevron at the animation head, pointing along the arc's local direction.
 * Its size scales with the chord length between the arc's endpoints.
 */
private fun MapState.drawChevron(
    arc: List<Pair<Double, Double>>,
    t: Float,
    color: Color,
) {
    // Removed first so that an early return leaves no stale chevron from the previous frame.
    removePath(PATH_ROUTE_ARROW)
    if (t < 0.06f) return // not enough heading to orient it yet

    val head = pointOnArc(arc, t)
    val prev = pointOnArc(arc, (t - 0.03f).coerceAtLeast(0f))
    val hx = head.first - prev.first
    val hy = head.second - prev.second
    val hLen = sqrt(hx * hx + hy * hy)
    if (hLen == 0.0) return
    val ux = hx / hLen
    val uy = hy / hLen

    // chord length (degree-space) sets the chevron size
    val chordX = arc.last().first - arc.first().first
    val chordY = arc.last().second - arc.first().second
    val chordLen = sqrt(chordX * chordX + chordY * chordY)
    val tipBack = chordLen * 0.028
    val wing = chordLen * 0.018
    val tipX = head.first - ux * tipBack
    val tipY = head.second - uy * tipBack

    // The wings sit tipBack behind the head and are offset by wing along the perpendicular (-uy,
    // ux), forming a V that opens backward.
    addPath(PATH_ROUTE_ARROW, width = 4.dp, color = color) {
        addPoints(
            listOf(
                (tipX - uy * wing) to (tipY + ux * wing),
                head,
                (tipX + uy * wing) to (tipY - ux * wing),
            ),
        )
    }
}

/** rounded square marker for the business destination */
@Composable
private fun DestinationSquare() {
    Box(
        modifier = Modifier
            .size(14.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(3.dp))
            .padding(3.dp)
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)),
    )
}

private const val PATH_ROUTE = "route"
private const val PATH_ROUTE_HEAD = "route-head"
private const val PATH_ROUTE_ARROW = "route-arrow"
