/*
 * Shows one business on a tile map, draws a curved route to it from the user's position, and shows
 * a bottom card with the distance, a directions button and a locate button. BusinessMapScreen
 * collects the view-model state, starts loading and locating when the id changes, and passes the
 * business, coordinates and user point down to FullMap and BottomCard. FullMap owns the map state
 * and runs keyed effects that add the markers, fade the map in, and frame, draw and settle the
 * route whenever the user point changes. The route is sampled by arcPoints, then drawn as numbered
 * path segments plus a head and a chevron, whose ids clearRoute removes before each redraw. One
 * Animatable, spreading, is shared by the map fade-in, the loading label and the overlay.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.location.rememberLocationRequester
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.utils.rememberReducedMotion
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.discovery.Space
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import xyz.garrira.javid.belvirio.core.ui.components.map.applyTileTint
import xyz.garrira.javid.belvirio.core.ui.components.map.areaDiameterDp
import xyz.garrira.javid.belvirio.core.ui.components.map.distanceKmTo
import xyz.garrira.javid.belvirio.core.ui.components.map.loadedTileCount
import xyz.garrira.javid.belvirio.core.ui.components.map.mapBackground
import xyz.garrira.javid.belvirio.core.ui.components.map.newTileMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.scaleForZoom
import xyz.garrira.javid.belvirio.core.ui.components.map.toNormalized
import xyz.garrira.javid.belvirio.feature.explore.BusinessPin
import xyz.garrira.javid.belvirio.feature.explore.MyLocationDot
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlinx.coroutines.CoroutineScope
import ovh.plrapps.mapcompose.api.addPath
import ovh.plrapps.mapcompose.api.removePath
import xyz.garrira.javid.belvirio.feature.discovery.categoryIcon
import kotlin.math.sqrt
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import xyz.garrira.javid.belvirio.core.location.driveEstimate
import xyz.garrira.javid.belvirio.core.location.label
import xyz.garrira.javid.belvirio.feature.discovery.formatDistance
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.CircularProgressIndicator
import com.composables.icons.lucide.LocateFixed
import com.composables.icons.lucide.Lucide
import kotlin.math.abs
import kotlin.math.max
import ovh.plrapps.mapcompose.api.BoundingBox
import xyz.garrira.javid.belvirio.core.location.rememberDirections
import xyz.garrira.javid.belvirio.core.ui.components.map.MapAttribution
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoPlacement
import xyz.garrira.javid.belvirio.feature.explore.ControlButton
import xyz.garrira.javid.belvirio.feature.promo.PromoStrip
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import com.composables.icons.lucide.Route
import xyz.garrira.javid.belvirio.feature.discovery.BusinessAvatar
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.TextButton
import xyz.garrira.javid.belvirio.core.location.LocationResult

/**
 * Segment count for arcPoints, which returns one point more than this. clearRoute removes path ids
 * route0 up to route39 by this count, so it matches drawRoute only for arcs sampled with the
 * default.
 */
private const val ARC_SEGMENTS = 40
/**
 * Fraction of the screen height, from the top, where the place lands after a settle or a tap. It
 * is passed negated as the y of scrollTo's screen offset, next to -0.5 for x.
 */
internal const val ARRIVAL_PIN_AT = 0.46f
/**
 * Zoom level that scaleForZoom turns into a map scale for the final settle and for tap flights.
 */
internal const val ARRIVAL_ZOOM = 14.4
/**
 * Marker id for the pin and arrival label. It sits at the same point as the destination square,
 * one zIndex higher.
 */
private const val BUSINESS_MARKER = "business"
/**
 * Marker id shared by the area circle and the destination square. Only one of the two is added for
 * a given map.
 */
private const val DESTINATION_MARKER = "destination"
/**
 * Share of the screen height that fitBoth treats as visible above the bottom card. The fitted box
 * is stretched by dividing by it.
 */
private const val MAP_VISIBLE_FRACTION = 0.62f
/**
 * Marker id of the user's dot. It is removed and re-added every time the user point changes.
 */
private const val ME_MARKER = "me"
/**
 * Arc fraction where the chevron rests once the route is fully drawn.
 */
private const val MID_ARROW_AT = 0.55f
internal const val OVERVIEW_ZOOM = 12.0
/**
 * These hold the same strings as the PATH_ constants declared further down.
 */
private const val ROUTE_ARROW = "route-arrow"
private const val ROUTE_HEAD = "route-head"
private const val ROUTE_PATH = "route"

// This file holds the map screen composable for one business, together with
// the constants that its map and route drawing use.
@Composable
fun BusinessMapScreen(
    businessId: Long,
    onNavigateBack: () -> Unit,
    onOpenBusiness: (Long) -> Unit = {},
    viewModel: BusinessMapViewModel = koinViewModel(),
) {
    // Every new state value recomposes the screen.
    val state by viewModel.state.collectAsState()
    // Each location result from the requester is handed back to the view model, which updates
    // state.me, locating and the location problem.
    val requester =
        rememberLocationRequester { location -> viewModel.onLocationResult(location) }
    // Remembered on the view model and requester, so one lambda instance reaches the map, the card
    // and the buttons. onLocating runs before request, so the locating state is already shown when
    // the result arrives.
    val locate = remember(viewModel, requester) {
        {
            viewModel.onLocating()
            requester.request()
        }
    }

    // Keyed on businessId, so a new id loads the business again and asks for the location again.
    LaunchedEffect(businessId) {
        viewModel.load(businessId)
        locate()
    }
    // Provides the reduced-motion flag to everything below. FullMap and ArrivalLabel read it to
    // swap animations for snaps or start values of 1.
    CompositionLocalProvider(LocalReducedMotion provides rememberReducedMotion()) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
        ) {
            // Copied into locals so the null checks smart-cast. The map is shown only when the
            // business and both coordinates are present.
            val business = state.business
            val latitude = business?.latitude
            val longitude = business?.longitude
            if (business != null && latitude != null && longitude != null) {
                FullMap(
                    business = business,
                    place = GeoPoint(latitude, longitude),
                    me = state.me,
                    locating = state.locating,
                    onLocate = locate,
                )
            } else if (!state.isLoading) {
                // Reached only after loading ends without a mappable business. It shows the view
                // model's error message, or a fixed fallback text when there is none. While
                // loading, the centre stays empty.
                Text(
                    text = state.errorMessage ?: "موقعیت مرکز ثبت نشده",
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .padding(Space.xl),
                )
            }
            // Declared after the map inside the Box, so it draws above the map and its overlay.
            IconButton(
                onClick = onNavigateBack,
                modifier =
                    Modifier
                        .statusBarsPadding()
                        .padding(Space.md)
                        .shadow(4.dp, CircleShape)
                        .background(MaterialTheme.colorScheme.surface, CircleShape)
                        .size(44.dp),
                content = ComposableSingletonsBusinessMapScreenKt.backButtonContent,
            )
            if (business != null) {
                // This card is shown whenever the business has loaded, even without coordinates.
                // Its onSettings opens the location settings, while onLocate locates again.
                BottomCard(
                    business = business,
                    state = state,
                    onLocate = locate,
                    onSettings = remember(requester) { OpenSettingsAction(requester) },
                    onOpenBusiness = onOpenBusiness,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}

@Composable
private fun FullMap(
    business: Business,
    place: GeoPoint,
    me: GeoPoint?,
    locating: Boolean,
    onLocate: () -> Unit,
) {
    // Raw density factor, passed on to newTileMapState, scaleForZoom and areaDiameterDp.
    val density = LocalDensity.current.density
    val isDark = LocalIsDarkTheme.current
    val reducedMotion = LocalReducedMotion.current
    // Route gradient: faint start, mid tone, primary at the destination.
    val primary = MaterialTheme.colorScheme.primary
    // Consumed by routeColor: first at t = 0, second at t = 0.5, third at t = 1.
    val arcColors = Triple(
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
        MaterialTheme.colorScheme.onSurface,
        primary,
    )
    // A fresh map state per destination, created with the real density so
    // tiles start at the right scale for the zoom.
    val map = remember(place) {
        // Approximate locations start at zoom 14.5 and exact ones at 16. The key is only place, so
        // a change of business with the same coordinates keeps the existing map state.
        newTileMapState(
            place,
            if (business.locationApproximate) 14.5 else 16.0,
            density,
        )
    }
    map.DisposeMapState()

    // Each tap cancels the animation started by the previous one.
    val scope = rememberCoroutineScope()
    // Holds the running tap flight so the next tap can cancel it.
    var tapJob by remember { mutableStateOf<Job?>(null) }
    // Each call cancels the previous flight and scrolls to the tapped point at ARRIVAL_ZOOM,
    // horizontally centred and ARRIVAL_PIN_AT down the screen.
    val onMapTap = remember(scope, place, me, reducedMotion, map, density) {
        { tapped: GeoPoint ->
            tapJob?.cancel()
            tapJob = scope.launch {
                // Converts to the map's normalized coordinates, the space used by scrollTo,
                // addMarker and the route paths.
                val (x, y) = tapped.toNormalized()
                // With reduced motion the camera jumps instead of easing over 1.1 s.
                val spec: DurationBasedAnimationSpec<Float> =
                    if (reducedMotion) snap() else tween(1_100, easing = FastOutSlowInEasing)
                map.scrollTo(x, y, scaleForZoom(ARRIVAL_ZOOM, density), spec, Offset(-0.5f, -ARRIVAL_PIN_AT))
            }
        }
    }

    // Tint the tiles to match the theme; keyed on the map too, so a fresh map state is tinted.
    LaunchedEffect(map, isDark) {
        // Runs again on a theme change or a new map state, so the tint always matches the map
        // being shown.
        applyTileTint(map, isDark)
    }

    // The map fades in once its first tiles have loaded; until then a static
    // label covers the gap.
    val spreading = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Remembered without keys, so it survives a change of map state. The animated draw plays at
    // most once while this composable stays in composition.
    var routePlayed by remember { mutableStateOf(false) }
    // Read inside the pin marker's content, so setting it later makes the arrival label appear
    // above the pin. Null hides the label.
    var arrivedKm by remember { mutableStateOf<Double?>(null) }

    // Runs once per map state, so markers are added to each fresh map exactly once.
    LaunchedEffect(map) {
        val (px, py) = place.toNormalized()
        // Approximate locations show an area circle instead of a pin.
        if (business.locationApproximate && business.locationRadiusM != null) {
            // Centred on the point through the -0.5/-0.5 offset. The diameter is worked out from
            // the radius in metres, the latitude and the density. The early return skips both the
            // pin and the square.
            map.addMarker(
                id = DESTINATION_MARKER, x = px, y = py, zIndex = 2f,
                relativeOffset = Offset(-0.5f, -0.5f), clickable = false,
            ) {
                AreaCircle(areaDiameterDp(map, business.locationRadiusM, place.latitude, density))
            }
            return@LaunchedEffect
        }

        // Pin anchored at its bottom centre, with the arrival distance above it once known.
        map.addMarker(
            id = BUSINESS_MARKER, x = px, y = py, zIndex = 3f,
            relativeOffset = Offset(-0.5f, -1f), clickable = false,
        ) {
            // The label is stacked above the pin, so with the bottom-centre anchor the pin's foot
            // stays on the place while the label rises above it.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                arrivedKm?.let { km ->
                    ArrivalLabel(km)
                    Spacer(Modifier.height(Space.sm))
                }
                // Scaling about the bottom centre enlarges the pin by 30% without moving its tip
                // off the point.
                Box(Modifier.graphicsLayer { scaleX = 1.3f; scaleY = 1.3f
                    transformOrigin = TransformOrigin(0.5f, 1f) }) {
                    BusinessPin(business, selected = false)
                }
            }
        }
        // The square is centred on the exact point and drawn below the pin (zIndex 2 under 3).
        map.addMarker(id = DESTINATION_MARKER, x = px, y = py, zIndex = 2f,
            relativeOffset = Offset(-0.5f, -0.5f), clickable = false) { DestinationSquare() }
    }
    // Fade the map in once new tiles have arrived, or after four seconds.
    LaunchedEffect(map) {
        // Snapshot of the tile counter. Polling every 100 ms waits for it to grow.
        // withTimeoutOrNull gives up after 4 s, and the fade runs either way.
        val before = loadedTileCount.value
        kotlinx.coroutines.withTimeoutOrNull(4_000) {
            while (loadedTileCount.value <= before) delay(100)
        }
        // If spreading is already at 1, as with reduced motion, this finishes at once.
        spreading.animateTo(1f, tween(450))
    }

    // Frame the user and the place, draw the route between them, then settle
    // on the place.
    LaunchedEffect(map, me) {
        // Clears the previous user marker, route and label, so each new user point redraws
        // everything from scratch.
        map.removeMarker(ME_MARKER)
        map.clearRoute()
        arrivedKm = null
        val dest = place.toNormalized()
        // Without a user point there is no route. The place is scrolled to at the current scale,
        // 31% down the screen, with no animation spec given.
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
        // The user dot is centred on its point at zIndex 0, below the pin and the square.
        val from = me.toNormalized()
        map.addMarker(id = ME_MARKER, x = from.first, y = from.second, zIndex = 0f,
            relativeOffset = Offset(-0.5f, -0.5f), clickable = false) { MyLocationDot() }
        // Taken before fitBoth moves the camera, so the wait below counts only tiles loaded for
        // the new framing.
        val before = loadedTileCount.value
        fitBoth(map, from, dest)      // frame both points
        // Sampled once and reused for the animated draw, the final redraw and the chevron.
        val points = arcPoints(from, dest)
        // The route is animated only once and not with reduced motion; the
        // first time it waits (up to 5 s) for the new view's tiles.
        if (!reducedMotion && !routePlayed) {
            // Set before the wait, so a later run of this effect skips the animation even if this
            // run was cancelled part-way.
            routePlayed = true
            // Waits up to 5 s for the framed view's tiles, polling every 100 ms.
            kotlinx.coroutines.withTimeoutOrNull(5_000) {
                while (loadedTileCount.value <= before) delay(100)
            }
            // Makes sure the map is visible before drawing. If the other effect already reached 1,
            // this returns immediately.
            spreading.animateTo(1f, tween(300))
            // A short pause between the map settling in and the line starting.
            delay(350)
            // Carries the count of finished segments across animation frames, so drawRoute adds
            // only new segments each frame. Example with 40 segments: at value 0.30, 12 are
            // finished; at 0.32, 12.8 floors to 12, so nothing is added and only the head moves.
            var drawn = 0
            Animatable(0f).animateTo(1f, tween(2_000, easing = FastOutSlowInEasing)) {
                drawn = map.drawRoute(points, value, arcColors, alreadyDrawn = drawn)
                // The chevron rides the head of the line, tinted by progress.
                map.drawChevron(points, value, routeColor(arcColors, value))
            }
        }
        // Reached whether or not the animation ran. Clearing and redrawing at progress 1 leaves
        // the same final route in both cases, with the chevron moved to its rest point.
        map.clearRoute()
        map.drawRoute(points, 1f, arcColors)
        map.drawChevron(points, MID_ARROW_AT, routeColor(arcColors, MID_ARROW_AT))
        // Setting this shows the arrival label above the pin.
        arrivedKm = distanceKmTo(me, place)
        delay(if (reducedMotion) 0 else 500) // let the finished route show before panning
        // Settle on the place, slightly above centre.
        val target = scaleForZoom(ARRIVAL_ZOOM, density)
        val settle: DurationBasedAnimationSpec<Float> =
            if (reducedMotion) snap() else tween(1_100, easing = FastOutSlowInEasing)
        map.scrollTo(dest.first, dest.second, target, settle,
            Offset(-0.5f, -ARRIVAL_PIN_AT))
    }

    // The themed background shows through while the map layer is still transparent.
    Box(Modifier.fillMaxSize().background(mapBackground(isDark))) {
        // As spreading goes from 0 to 1, the map fades in and shrinks from 104% to 100%. At 0.5 it
        // is at alpha 0.5 and scale 1.02.
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                alpha = spreading.value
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
            // The overlay gets the same spreading value as its reveal animatable.
            MapOverlay(business, locating, me, onMapTap, onLocate, place, spreading)
        }
        // The label leaves composition once spreading reaches 1. Until then its alpha is the
        // inverse of the map's, so the two cross-fade.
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
    reveal: Animatable<Float, *>,
) {
    // The locate button is lifted above a sheet assumed to cover 52% of the height. With maxHeight
    // 800 dp it sits 416 dp plus Space.lg from the bottom.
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

/**
 * The receiver holds the latest flight job. Each call cancels it and stores the newly launched
 * one, so at most one flight started here runs at a time.
 */
private fun MutableState<Job?>.flyTo(
    scope: CoroutineScope,
    target: GeoPoint,
    from: GeoPoint?,
    resetAfter: Boolean,
    mapState: MapState?,
    density: Float,
    userLocation: GeoPoint?,
) {
    value?.cancel()
    value = scope.launch {
        flyToAnimation(
            target = target,
            from = from,
            userLocation = userLocation,
            resetAfter = resetAfter,
            mapState = mapState,
            density = density,
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.fullMapTripOverlay(
    business: Business,
    locating: Boolean,
    userLocation: GeoPoint?,
    onTripClick: (GeoPoint) -> Unit,
    onReturnToGroup: () -> Unit,
    groupPoint: GeoPoint,
    alpha: Animatable<Float, *>,
) {
    // The origin button flies to the user point when known and otherwise calls onReturnToGroup.
    // The destination button flies to groupPoint. Both sit 38% of the height plus Space.lg above
    // the bottom, faded by the given animatable.
    val categoryIcon = business.categoryIcon()
    TripControls(
        destinationIcon = categoryIcon,
        locating = locating,
        onOrigin = { if (userLocation != null) onTripClick(userLocation) else onReturnToGroup() },
        onDestination = { onTripClick(groupPoint) },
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
    segments: Int = ARC_SEGMENTS,
): List<Pair<Double, Double>> {
    // Chord from a to b in normalized space.
    val dx = b.first - a.first
    val dy = b.second - a.second
    val length = sqrt(dx * dx + dy * dy)
    // Coincident points yield two equal points, so pointOnArc still has two entries to index.
    if (length == 0.0) return listOf(a, b)

    // Unit normal to the chord, the chord direction turned by 90 degrees.
    var nx = -dy / length
    var ny = dx / length
    // prefer the perpendicular with a non-positive y-component
    if (ny > 0) {
        // Negating both components keeps the vector perpendicular and of unit length, so only the
        // side changes.
        nx = -nx
        ny = -ny
    }
    // The control point sits 20% of the chord length off the midpoint. Example a=(0,0), b=(1,0):
    // the normal (0,1) flips to (0,-1), giving control (0.5,-0.2). At u=0.5 the curve is at
    // (0.5,-0.1), so the peak bulge is half the control offset.
    val bulge = length * 0.20
    val controlPoint = ((a.first + b.first) / 2 + nx * bulge) to ((a.second + b.second) / 2 + ny * bulge)

    // Quadratic Bézier evaluated at segments+1 evenly spaced u values from 0 to 1. The first and
    // last points equal a and b exactly.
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
    // Needs at least two points. t is clamped and mapped onto the segment index. With 41 points,
    // t=0.3 gives 12.0, so i=12 at fraction 0. t=1 gives 40, i is capped at 39 and fraction 1
    // returns the last point.
    val scaled = t.coerceIn(0f, 1f) * (arc.size - 1)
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
    // One segment fewer than points, 40 for a default arc.
    val total = arc.size - 1
    val p = progress.coerceIn(0f, 1f)
    // Floor of progress × total. Progress 0.5 over 40 segments marks 20 as finished.
    val fullyDrawn = (p * total).toInt().coerceAtMost(total)
    // Each finished segment gets its own path, coloured at its midpoint fraction. Segment 0 of 40
    // uses t = 0.0125.
    for (i in alreadyDrawn until fullyDrawn) {
        addPath(
            id = "$PATH_ROUTE$i",
            width = 5.dp,
            color = routeColor(colors, (i + .5f) / total),
        ) { addPoints(listOf(arc[i], arc[i + 1])) }
    }
    // The head is removed on every call, so at most one partial segment exists at a time.
    removePath(PATH_ROUTE_HEAD)
    // At full progress there is no partial segment, so no head is drawn. Otherwise the head runs
    // from the last finished point to the exact progress point.
    if (fullyDrawn < total) {
        val headEnd = pointOnArc(arc, progress)
        addPath(
            id = PATH_ROUTE_HEAD,
            width = 5.dp,
            color = routeColor(colors, progress),
        ) { addPoints(listOf(arc[fullyDrawn], headEnd)) }
    }
    // Returned for the caller to pass back as alreadyDrawn on the next frame.
    return fullyDrawn
}

/** removes the route segments, the head and the chevron */
private fun MapState.clearRoute() {
    // Removes ids route0 through route39, covering every segment of a default arc.
    repeat(ARC_SEGMENTS) { removePath("$PATH_ROUTE$it") }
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
    // Removed first, so each call leaves at most one chevron on the map.
    removePath(PATH_ROUTE_ARROW)
    if (t < 0.06f) return // not enough heading to orient it yet

    val head = pointOnArc(arc, t)
    // The heading is the vector from 3% of the arc behind the head up to the head, normalized to
    // unit length below.
    val prev = pointOnArc(arc, (t - 0.03f).coerceAtLeast(0f))
    val hx = head.first - prev.first
    val hy = head.second - prev.second
    val hLen = sqrt(hx * hx + hy * hy)
    // Zero heading means no direction to orient along, so nothing is drawn.
    if (hLen == 0.0) return
    val ux = hx / hLen
    val uy = hy / hLen

    // chord length (degree-space) sets the chevron size
    val chordX = arc.last().first - arc.first().first
    val chordY = arc.last().second - arc.first().second
    val chordLen = sqrt(chordX * chordX + chordY * chordY)
    val tipBack = chordLen * 0.028
    val wing = chordLen * 0.018
    // Base point behind the head along the heading. The wings are offset from it along the
    // perpendicular (-uy, ux), forming a V that points at the head.
    val tipX = head.first - ux * tipBack
    val tipY = head.second - uy * tipBack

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
internal fun DestinationSquare() {
    // A 14 dp surface-coloured rounded square with 3 dp padding, leaving an 8 dp primary-coloured
    // square inside.
    Box(
        modifier = Modifier
            .size(14.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(3.dp))
            .padding(3.dp)
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)),
    )
}

/**
 * Segment ids are this prefix plus an index, so the head and arrow ids, which add a hyphen and a
 * word, never match a segment id.
 */
private const val PATH_ROUTE = "route"
private const val PATH_ROUTE_HEAD = "route-head"
private const val PATH_ROUTE_ARROW = "route-arrow"

/** Straight-line distance, approximate road distance and drive estimate. */
@Composable
private fun ArrivalLabel(distanceKm: Double) {
    // Read once at creation to pick the start value of the entrance.
    val reducedMotion = LocalReducedMotion.current

    // Spring entrance — the label pops in when it first appears; with
    // reduced motion it starts fully shown.
    val entrance = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Runs once each time the label enters composition. A damping ratio of 0.5 makes the spring
    // overshoot past 1 before settling.
    LaunchedEffect(Unit) {
        entrance.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
    }
    // The estimate is recomputed only when the distance changes.
    val estimate = remember(distanceKm) { driveEstimate(distanceKm) }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .graphicsLayer {
                // Scale runs from 0.6 at s=0 to 1.0 at s=1, and briefly above 1 during overshoot
                // (s=1.1 gives 1.04). Alpha is clamped because the overshoot can exceed 1.
                val s = entrance.value
                scaleX = 0.6f + s * 0.4f
                scaleY = 0.6f + s * 0.4f
                alpha = s.coerceIn(0f, 1f)
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .shadow(10.dp, RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .padding(horizontal = Space.md, vertical = Space.sm),
    ) {
        Text(
            formatDistance(distanceKm),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // The road distance from the estimate, formatted with the same formatter as the straight
        // distance.
        Text(
            "مسیر حدودی ${formatDistance(estimate.roadKm)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            estimate.label(),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Floating trip controls — where the route starts from and its
 *  destination. */
@Composable
private fun TripControls(
    destinationIcon: ImageVector,
    locating: Boolean,
    onOrigin: () -> Unit,
    onDestination: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A fixed 48 dp wide column holding two full-width icon buttons.
    Surface(
        modifier = modifier.width(48.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
    ) {
        Column {
            // Origin: locating spins until we know where we are.
            IconButton(onClick = onOrigin, modifier = Modifier.fillMaxWidth()) {
                // The icon is remembered so it is not looked up again on each recomposition.
                val originIcon = remember { Icons.Outlined.MyLocation }
                if (locating) {
                    // The infinite transition exists only while locating. It turns the icon
                    // through 360 degrees every 1.1 s at constant speed.
                    val spin = androidx.compose.animation.core.rememberInfiniteTransition(
                        label = "locating",
                    )
                    val rotation by spin.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                            androidx.compose.animation.core.tween(
                                durationMillis = 1100,
                                easing = androidx.compose.animation.core.LinearEasing,
                            ),
                        ),
                        label = "locatingRotation",
                    )
                    Icon(
                        originIcon,
                        "در حال یافتن موقعیت من",
                        modifier = Modifier.graphicsLayer { rotationZ = rotation },
                    )
                } else {
                    Icon(originIcon, "مبدأ مسیر (موقعیت من)")
                }
            }
            HorizontalDivider()
            IconButton(onClick = onDestination, modifier = Modifier.fillMaxWidth()) {
                Icon(destinationIcon, "مقصد مسیر")
            }
        }
    }
}

/**
 * Overload taking locate and centre actions. A small progress spinner replaces the locate icon
 * while locating.
 */
@Composable
private fun TripControls(
    onLocate: () -> Unit,
    onCenter: () -> Unit,
    locating: Boolean,
    centerIcon: ImageVector,
    modifier: Modifier = Modifier,
) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
        modifier = modifier,
    ) {
        // Locate-me on top, center-fit below, split by a thin divider
        Column {
            ControlButton(onLocate) {
                if (locating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Lucide.LocateFixed,
                        contentDescription = "مبدا: موقعیت من",
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // A 1 dp outline-coloured line, inset 10 dp at each side, divides the two buttons.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            ControlButton(onCenter) {
                Icon(
                    centerIcon,
                    contentDescription = "مقصد: مرکز",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Fits both normalized points into the camera and animates over 500 ms. Each span is floored at
 * 2e-5, so coincident points still give a box of non-zero size.
 */
internal suspend fun fitBoth(state: MapState, a: Pair<Double, Double>, b: Pair<Double, Double>) {
    val spanX = max(abs(a.first - b.first), 2e-5)
    val spanY = max(abs(a.second - b.second), 2e-5)
    // The larger span sets the box width and the extra margins, so the framing keeps the pair's
    // longer side in view.
    val span = max(spanX, spanY)
    val cx = (a.first + b.first) / 2
    val cy = (a.second + b.second) / 2
    // The box is 1.84 × span wide, centred on the midpoint.
    val halfWidth = 0.92 * span
    val halfSpanY = spanY / 2
    // Asymmetric fit: extra room above the pair, and the box stretched downwards for the bottom card
    val top = cy - halfSpanY - 0.55 * span
    // The content ends 0.35 × span below the lower point, and dividing by 0.62 lets it fill the
    // top 62% of the box. In the same example the content ends at 0.527 and bottom = 0.489 + 0.038
    // / 0.62 ≈ 0.5503.
    val bottom = top + (cy + halfSpanY + span * 0.35 - top) / MAP_VISIBLE_FRACTION
    state.scrollTo(
        BoundingBox(
            cx - halfWidth,
            top,
            cx + halfWidth,
            bottom,
        ),
        animationSpec = tween(500),
    )
}

@Composable
private fun BottomCard(
    business: Business,
    state: BusinessMapState,
    onLocate: () -> Unit,
    onSettings: () -> Unit,
    onOpenBusiness: (Long) -> Unit,
    modifier: Modifier,
) {
    // The result is called with latitude, longitude and title when the route button is pressed.
    val directions = rememberDirections()
    Column(modifier = modifier.fillMaxWidth()) {
        // Map attribution, low-profile, above the sheet.
        MapAttribution(
            modifier = Modifier.padding(start = Space.md, bottom = Space.sm),
        )
        // Promo strip for this placement, sitting on top of the card.
        PromoStrip(
            PromoPlacement.BUSINESS_MAP,
            onOpenBusiness = onOpenBusiness,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            overlap = 24.dp,
        )
        // Rounded at the top only, with the same 24 dp corners as the promo strip above it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 12.dp,
        ) {
            // The card's content follows the state: distance, locating or the location problem.
            BottomCardContent(business, state, onLocate, onSettings = onSettings, onRoute = directions)
        }
    }
}

// Content of the bottom card: the business header, the distance block,
// and the route and locate buttons.
@Composable
private fun BottomCardContent(
    business: Business,
    state: BusinessMapState,
    onLocate: () -> Unit,
    onSettings: () -> Unit,
    onRoute: (Double, Double, String) -> Unit,
) {
    // Navigation-bar insets keep the buttons clear of the system bar at the bottom edge.
    Column(
        modifier =
            Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(Space.page),
        verticalArrangement = Arrangement.spacedBy(Space.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BusinessAvatar(business, size = 48.dp)
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                Text(
                    business.title,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A blank address is skipped rather than shown as an empty line.
                if (business.address.isNotBlank()) {
                    Text(
                        business.address,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        DistanceBlock(state, onLocate, onSettings)

        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val routeLatitude = business.routeLatitude
            val routeLongitude = business.routeLongitude
            // The directions button appears only when both route coordinates are present.
            // Otherwise the locate button stands alone in the row.
            if (routeLatitude != null && routeLongitude != null) {
                Button(
                    onClick = { onRoute(routeLatitude, routeLongitude, business.title) },
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(48.dp),
                    shape = Radius.md,
                ) {
                    Icon(Lucide.Route, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(Space.xs))
                    Text("مسیریابی اختصاصی")
                }
            }
            // Disabled while locating, so repeated taps cannot start overlapping requests, and a
            // spinner replaces the icon.
            OutlinedButton(
                onClick = onLocate,
                modifier = Modifier.size(48.dp),
                enabled = !state.locating,
                shape = Radius.md,
                contentPadding = PaddingValues(0.dp),
            ) {
                if (state.locating) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Lucide.LocateFixed, contentDescription = "موقعیت من")
                }
            }
        }
    }
}

// Shows the straight-line distance to the business with a rough drive estimate,
// or the state of locating the user.
@Composable
private fun DistanceBlock(
    state: BusinessMapState,
    onLocate: () -> Unit,
    onSettings: () -> Unit,
) {
    // A known distance wins over a location problem, which wins over the locating state. fromSaved
    // marks a distance that comes from a position that is not fresh.
    val km = state.distanceKm()
    val view = when {
        km != null -> DistanceView.Known(
            text = formatDistance(km),
            drive = driveEstimate(km).let { "مسیر حدودی ${formatDistance(it.roadKm)} · ${it.label()}" },
            fromSaved = !state.fresh,
        )
        state.locationProblem != null -> DistanceView.Problem(state.locationProblem)
        else -> DistanceView.Locating
    }

    // On each change of view, the new content fades in over 220 ms while sliding up from a quarter
    // of its height below, and the old one fades out over 120 ms.
    AnimatedContent(
        targetState = view,
        transitionSpec = {
            (fadeIn(tween(220)) + slideInVertically { it / 4 }) togetherWith
                (fadeOut(tween(120)))
        },
        label = "distance",
    ) { current ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, Radius.md)
                .padding(Space.md),
        ) {
            when (current) {
                DistanceView.Locating -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(Space.sm))
                    Text("در حال پیدا کردن موقعیت شما…", style = MaterialTheme.typography.bodyMedium)
                }
                is DistanceView.Known -> {
                    Text(
                        "فاصله مستقیم تا مرکز",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        current.text,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(current.drive, style = MaterialTheme.typography.bodyMedium)
                    if (current.fromSaved) {
                        Text(
                            "بر اساس آخرین موقعیت ذخیره‌شده",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                is DistanceView.Problem -> {
                    // PermissionDenied and Disabled get their own messages. Every other result
                    // shares a general message.
                    Text(
                        when (current.result) {
                            LocationResult.PermissionDenied -> "برای فاصله، دسترسی به موقعیت را بدهید"
                            LocationResult.Disabled -> "موقعیت‌یاب گوشی خاموش است"
                            else -> "موقعیت شما پیدا نشد"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only Unavailable retries through onLocate. Every other problem opens the
                    // settings, and the label changes to match.
                    TextButton(
                        onClick = if (current.result == LocationResult.Unavailable) onLocate else onSettings,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(if (current.result == LocationResult.Unavailable) "تلاش دوباره" else "رفتن به تنظیمات")
                    }
                }
            }
        }
    }
}

/** The camera flight of [FlyToAnimation] in call form; [density] is the screen density. */
private suspend fun flyToAnimation(
    target: GeoPoint,
    from: GeoPoint?,
    userLocation: GeoPoint?,
    resetAfter: Boolean,
    mapState: MapState?,
    density: Float,
) {
    // A null map state returns without animating. A missing start point falls back to the target
    // itself.
    if (mapState == null) return
    // Always runs with reduced set to false, whatever the screen's reduced-motion flag is.
    FlyToAnimation(target, from ?: target, userLocation, reduced = false, mapState, density).run()
}

/** Floating "locate me" button; a spinner replaces the icon while [locating]. */
@Composable
private fun LocateFab(locating: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Disabled while locating, so taps are ignored until the request finishes.
    Surface(
        onClick = onClick,
        enabled = !locating,
        modifier = modifier.size(48.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (locating) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Lucide.LocateFixed, "موقعیت من", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
