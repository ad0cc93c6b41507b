// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.api

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.StateFlow
import ovh.plrapps.mapcompose.ui.state.MapState
import kotlin.math.min

/** A box in normalised coordinates. */
data class BoundingBox(val xLeft: Double, val yTop: Double, val xRight: Double, val yBottom: Double)

/** Current scale: 1 shows the deepest level at its full size. */
val MapState.scale: Double
    get() = cameraScale

/**
 * Moves the camera to [destScale] so that the normalised point ([x], [y]) lands at
 * (-screenOffset.x × width, -screenOffset.y × height) from the view's top-left corner
 * (the default centres it). Suspends until the move ends; a touch on the map cancels it.
 */
suspend fun MapState.scrollTo(
    x: Double,
    y: Double,
    destScale: Double = scale,
    animationSpec: AnimationSpec<Float> = spring(stiffness = Spring.StiffnessLow),
    screenOffset: Offset = Offset(-0.5f, -0.5f),
) {
    val size = awaitLayout()
    val s = destScale.coerceIn(minScale, maxScale)
    val cx = x + (size.width / 2.0 + screenOffset.x * size.width) / (fullWidth * s)
    val cy = y + (size.height / 2.0 + screenOffset.y * size.height) / (fullHeight * s)
    animateCamera(cx, cy, s, animationSpec)
}

/** Moves the camera so that [area] fits the view, centred. */
suspend fun MapState.scrollTo(
    area: BoundingBox,
    animationSpec: AnimationSpec<Float> = spring(stiffness = Spring.StiffnessLow),
) {
    val size = awaitLayout()
    val s = min(
        size.width / ((area.xRight - area.xLeft) * fullWidth),
        size.height / ((area.yBottom - area.yTop) * fullHeight),
    )
    animateCamera((area.xLeft + area.xRight) / 2, (area.yTop + area.yBottom) / 2, s, animationSpec)
}

/** The normalised box in view; waits until the map has been laid out. */
suspend fun MapState.visibleBoundingBox(): BoundingBox {
    val size = awaitLayout()
    val halfW = size.width / 2.0 / (fullWidth * cameraScale)
    val halfH = size.height / 2.0 / (fullHeight * cameraScale)
    return BoundingBox(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH)
}

/** True once the camera has not moved for 400 ms; the same flow on every call. */
fun MapState.idleStateFlow(): StateFlow<Boolean> = idle
