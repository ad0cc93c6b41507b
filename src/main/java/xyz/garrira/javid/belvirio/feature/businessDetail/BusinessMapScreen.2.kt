package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.addMarker
import ovh.plrapps.mapcompose.api.removeMarker
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.MapUI
import ovh.plrapps.mapcompose.ui.state.MapState
import xyz.garrira.javid.belvirio.core.ui.components.map.AreaCircle
import xyz.garrira.javid.belvirio.core.ui.components.map.DisposeMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.applyTileTint
import xyz.garrira.javid.belvirio.core.ui.components.map.areaDiameterDp
import xyz.garrira.javid.belvirio.core.ui.components.map.distanceKmTo
import xyz.garrira.javid.belvirio.core.ui.components.map.loadedTileCount
import xyz.garrira.javid.belvirio.core.ui.components.map.mapBackground
import xyz.garrira.javid.belvirio.core.ui.components.map.newTileMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.scaleForZoom
import xyz.garrira.javid.belvirio.core.ui.components.map.toNormalized
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.explore.BusinessPin
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme

@Composable
private fun FullMap(
    business: Business,
    place: GeoPoint,
    me: GeoPoint?,
    locating: Boolean,
    onLocate: () -> Unit,
) {
    val density = LocalDensity.current.density
    val isDark = LocalIsDarkTheme.current
    val reducedMotion = LocalReducedMotion.current
    // Route gradient: faint start, mid tone, primary at the destination.
    val primary = MaterialTheme.colorScheme.primary
    val arcColors = Triple(
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
        MaterialTheme.colorScheme.onSurface,
        primary,
    )
    // A fresh map state per destination, created with the real density so
    // tiles start at the right scale for the zoom.
    val map = remember(place) {
        newTileMapState(
            place,
            if (business.locationApproximate) 14.5 else 16.0,
            density,
        )
    }
    map.DisposeMapState()

    // Each tap cancels the animation started by the previous one.
    val scope = rememberCoroutineScope()
    var tapJob by remember { mutableStateOf<Job?>(null) }
    // Keyed on everything the callback reads, so a changed location, density or motion setting
    // gives a new callback.
    val onMapTap = remember(scope, place, me, reducedMotion, map, density) {
        { tapped: GeoPoint ->
            tapJob?.cancel()
            // Kept so the next tap can cancel this scroll before starting its own.
            tapJob = scope.launch {
                val (x, y) = tapped.toNormalized()
                val spec: DurationBasedAnimationSpec<Float> =
                    if (reducedMotion) snap() else tween(1_100, easing = FastOutSlowInEasing)
                map.scrollTo(x, y, scaleForZoom(14.4, density), spec, Offset(-0.5f, -0.46f))
            }
        }
    }

    // Tint the tiles to match the theme.
    LaunchedEffect(isDark) {
        applyTileTint(map, isDark)
    }

    // The map fades in once its first tiles have loaded; until then a static
    // label covers the gap.
    val spreading = remember { Animatable(if (reducedMotion) 1f else 0f) }
    var routePlayed by remember { mutableStateOf(false) }
    var arrivedKm by remember { mutableStateOf<Double?>(null) }

    LaunchedEffect(map) {
        val (px, py) = place.toNormalized()
        // Approximate locations show an area circle instead of a pin.
        if (business.locationApproximate && business.locationRadiusM != null) {
            map.addMarker(
                id = "destination", x = px, y = py, zIndex = 2f,
                relativeOffset = Offset(-0.5f, -0.5f), clickable = false,
            ) {
                AreaCircle(areaDiameterDp(map, business.locationRadiusM, place.latitude, density))
            }
            // The approximate branch stops here, so it never gets the business pin or the arrival
            // label.
            return@LaunchedEffect
        }

        // Pin anchored at its bottom centre, with the arrival distance above it once known.
        map.addMarker(
            id = "business", x = px, y = py, zIndex = 3f,
            relativeOffset = Offset(-0.5f, -1f), clickable = false,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // arrivedKm is state, so the pin's label appears once the distance is known and
                // disappears when it is reset to null.
                arrivedKm?.let { km ->
                    ArrivalLabel(km)
                    Spacer(Modifier.height(Space.sm))
                }
                // Scaled around the bottom centre so the enlarged pin's tip stays on the anchor
                // point.
                Box(Modifier.graphicsLayer { scaleX = 1.3f; scaleY = 1.3f
                    transformOrigin = TransformOrigin(0.5f, 1f) }) {
                    BusinessPin(business, labelled = false)
                }
            }
        }
        map.addMarker(id = "destination", x = px, y = py, zIndex = 2f,
            relativeOffset = Offset(-0.5f, -0.5f), clickable = false) { DestinationDot() }
    }
    // Fade the map in once new tiles have arrived, or after four seconds.
    LaunchedEffect(map) {
        // The fade waits for the tile count to grow past this value, and never waits more than
        // four seconds.
        val before = loadedTileCount.value
        kotlinx.coroutines.withTimeoutOrNull(4_000) {
            while (loadedTileCount.value <= before) delay(100)
        }
        spreading.animateTo(1f, tween(450))
    }

    // Frame the user and the place, draw the route between them, then settle
    // on the place.
    LaunchedEffect(map, me) {
        // This effect reruns whenever the location changes, so the previous dot, route and
        // distance are removed first.
        map.removeMarker("me")
        map.clearRoute()
        arrivedKm = null
        val dest = place.toNormalized()
        if (me == null) {
            // No location: centre the place at the current scale.
            map.scrollTo(
                dest.first,
                dest.second,
                destScale = map.scale,
                screenOffset = Offset(-0.5f, -0.31f),
            )
            return@LaunchedEffect
        }
        val from = me.toNormalized()
        map.addMarker(id = "me", x = from.first, y = from.second, zIndex = 0f,
            relativeOffset = Offset(-0.5f, -0.5f), clickable = false) { MeDot() }
        // Counted before fitBoth so the wait below ends only on tiles loaded for the new framing,
        // not ones already on screen.
        val before = loadedTileCount.value
        map.fitBoth(from, dest)      // frame both points
        val points = arcPoints(from, dest)
        // The route is animated only once and not with reduced motion; the
        // first time it waits (up to 5 s) for the new view's tiles.
        if (!reducedMotion && !routePlayed) {
            // Set before the wait, so if a new location restarts this effect the route is not
            // animated a second time.
            routePlayed = true
            kotlinx.coroutines.withTimeoutOrNull(5_000) {
                while (loadedTileCount.value <= before) delay(100)
            }
            spreading.animateTo(1f, tween(300))
            delay(350)
            // drawRoute returns a count that is fed back on the next frame, so each call continues
            // from what the previous call left.
            var drawn = 0
            Animatable(0f).animateTo(1f, tween(2_000, easing = FastOutSlowInEasing)) {
                drawn = map.drawRoute(points, value, arcColors, drawn = drawn)
                // The chevron rides the head of the line, tinted by progress.
                map.drawChevron(points, value, routeColor(arcColors, value))
            }
        }
        // Redrawn in full afterwards, so the final route is the same whether the animation ran or
        // was skipped.
        map.clearRoute()
        map.drawRoute(points, 1f, arcColors)
        // The chevron rests at 0.55 of the route, with the colour for that progress.
        map.drawChevron(points, 0.55f, routeColor(arcColors, 0.55f))
        arrivedKm = distanceKmTo(me, place)
        // A zero delay keeps the reduced-motion path immediate.
        delay(if (reducedMotion) 0 else 500) // let the finished route show before panning
        // Settle on the place, slightly above centre.
        val target = scaleForZoom(14.4, density)
        val settle: DurationBasedAnimationSpec<Float> =
            if (reducedMotion) snap() else tween(1_100, easing = FastOutSlowInEasing)
        map.scrollTo(dest.first, dest.second, target, settle,
            Offset(-0.5f, -0.46f))
    }

    Box(Modifier.fillMaxSize().background(mapBackground(isDark))) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                alpha = spreading.value
                // At spreading 0 the map is drawn at 1.04x, at 0.5 at 1.02x, and at 1 at its
                // natural size.
                scaleX = 1f + (1f - spreading.value) * 0.04f
                scaleY = 1f + (1f - spreading.value) * 0.04f
            },
        ) {
            MapUI(
                Modifier.fillMaxSize(),
                state = map,
            )
        }
        // Overlay controls, laid out against the available space.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            MapOverlay(business, locating, me, onMapTap, onLocate, place, spreading)
        }
        // Dropped from composition once the map is fully shown, so it no longer covers the map.
        if (spreading.value < 1f) {
            Text(
                "در حال بارگذاری نقشه…",
                modifier = Modifier.align(Alignment.Center)
                    .graphicsLayer { alpha = 1f - spreading.value }
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(horizontal = Space.lg, vertical = Space.sm),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.MapOverlay(
    business: Business,
    locating: Boolean,
    me: GeoPoint?,
    onMapTap: (GeoPoint) -> Unit,
    onLocate: () -> Unit,
    place: GeoPoint,
    anchor: Animatable<Float, *>,
) {
    // The sheet takes 52% of the height: with 800dp available it is 416dp, and the button sits
    // Space.lg above it.
    val sheetHeight = maxHeight * 0.52f
    val fabInset = sheetHeight + Space.lg

    LocateFab(
        locating = locating,
        onClick = onLocate,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = Space.lg, bottom = fabInset),
    )
}
