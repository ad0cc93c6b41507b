package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.state.MapState
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.scaleForZoom
import xyz.garrira.javid.belvirio.core.ui.components.map.toNormalized

/**
 * Two-stage camera move: place and me only shape the first stage, end is always the final target.
 */
internal class FlyToAnimation(
    private val end: GeoPoint,
    private val place: GeoPoint,
    private val me: GeoPoint?,
    private val reduced: Boolean,
    private val state: MapState,
    private val density: Float,
) {
    /**
     * With reduced set, the first stage and pause are skipped entirely.
     */
    suspend fun run() {
        val endN = end.toNormalized()
        val placeN = place.toNormalized()
        // Null when the user's position is unknown, which selects the zoom-12 fallback.
        val meN = me?.toNormalized()
        if (!reduced) {
            // 1. Show both the user and the place when the user's position is known, otherwise
            //    rise to zoom 12 over the destination; then hold briefly.
            if (meN != null) fitBoth(state, meN, placeN) else state.scrollTo(endN.first, endN.second, scaleForZoom(OVERVIEW_ZOOM, density), tween(500), Offset(-0.5f, -0.31f))
            delay(150)
        }
        // 2. Descend into the business. Snap it straight to its centre in reduce-motion (no pan/zoom).
        state.scrollTo(
            endN.first, endN.second, scaleForZoom(ARRIVAL_ZOOM, density),
            if (reduced) snap(0) else tween(1100, easing = FastOutSlowInEasing),
            Offset(-0.5f, -ARRIVAL_PIN_AT),
        )
    }
}
