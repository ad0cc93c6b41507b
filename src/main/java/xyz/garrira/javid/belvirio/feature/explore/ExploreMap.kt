/*
 * Draws the explore screen's map: business pins that merge into clusters, a ring and faint mark
 * around the searched area, a dot for the user's or the picked location, and floating controls
 * over the map. A single MapState is created once and shared by every effect. Effects keyed on the
 * inputs clear and re-add the markers, redraw the radius ring, reframe the camera and lift the
 * selected pin. A flag set on any touch and cleared after each programmatic camera move decides,
 * when the camera next settles, whether the "search here" pill appears. In pick mode a fixed
 * centre pin and a confirm button let the user search around the centre of the visible strip.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MapPin
import com.composables.icons.lucide.RefreshCw

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

import ovh.plrapps.mapcompose.api.Custom
import ovh.plrapps.mapcompose.api.addClusterer
import ovh.plrapps.mapcompose.api.addMarker
import ovh.plrapps.mapcompose.api.addPath
import ovh.plrapps.mapcompose.api.idleStateFlow
import ovh.plrapps.mapcompose.api.onLongPress
import ovh.plrapps.mapcompose.api.onMarkerClick
import ovh.plrapps.mapcompose.api.onTap
import ovh.plrapps.mapcompose.api.onTouchDown
import ovh.plrapps.mapcompose.api.removeAllMarkers
import ovh.plrapps.mapcompose.api.removePath
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.api.setClustererExemptList
import ovh.plrapps.mapcompose.api.updateMarkerZ
import ovh.plrapps.mapcompose.api.visibleBoundingBox
import ovh.plrapps.mapcompose.ui.MapUI
import ovh.plrapps.mapcompose.ui.state.MapState
import ovh.plrapps.mapcompose.ui.state.markers.model.RenderingStrategy

import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.MapTiles
import xyz.garrira.javid.belvirio.core.ui.components.map.applyTileTint
import xyz.garrira.javid.belvirio.core.ui.components.map.fromNormalized
import xyz.garrira.javid.belvirio.core.ui.components.map.mapBackground
import xyz.garrira.javid.belvirio.core.ui.components.map.newTileMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.DisposeMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.MapAttribution
import xyz.garrira.javid.belvirio.core.ui.components.map.toNormalized
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme

const val ME_MARKER = "me"
const val AREA_LOGO_MARKER = "area-logo"
const val RADIUS_PATH = "radius"
const val MIN_SPAN = 5e-5
/**
 * Passed to fitCamera as its last argument when a cluster is tapped; it is twenty times smaller
 * than MIN_SPAN.
 */
const val CLUSTER_MIN_SPAN = 2.5e-6

/** Share of the visible span the camera has to move away from the area before "search here" is offered. */
const val MOVED_THRESHOLD = 0.2

/** Opacity of the brand mark drawn inside the searched area. */
private const val AREA_LOGO_ALPHA = 0.10f

/** The area mark's size as a share of the area's on-screen diameter. */
private const val AREA_LOGO_SHARE = 0.5f

/**
 * Shared id that ties together the clusterer, each business marker's rendering strategy and the
 * exempt list used for the selected pin.
 */
const val CLUSTERER = "results"

/** Full map width in pixels at scale 1. */
private const val WORLD_PX = 134_217_728.0

/**
 * Map of the explore results: business pins with clustering, the searched area's ring and mark,
 * the user's or the picked location, and the floating map controls.
 *
 * In [pickMode] a fixed [CenterPin] sits over the centre of the visible strip.
 */
@Composable
fun ExploreMap(
    businesses: List<Business>,
    area: SearchArea,
    radiusKm: Double,
    selectedId: State<Long?>,
    onSelect: (Long?) -> Unit,
    onSearchArea: (MapArea) -> Unit,
    onLocate: () -> Unit,
    locating: Boolean,
    pickMode: Boolean,
    onTogglePickMode: () -> Unit,
    /** The fraction of the map's height that stays visible; the pick-mode pin is centred in that
     * strip. */
    visibleFraction: Float,
    /** Bottom inset by which the floating controls are lifted. */
    bottomInset: () -> Dp,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    val isDark = LocalIsDarkTheme.current
    val scope = rememberCoroutineScope()

    // Remembered without keys, so the area is read only at first composition to pick the starting
    // centre; later area changes move the camera through the effects below.
    val mapState = remember {
        val start = area.latitude?.let { GeoPoint(it, area.longitude!!) } ?: MapTiles.DEFAULT_CENTER
        newTileMapState(start, MapTiles.DEFAULT_ZOOM, density)
    }

    DisposeMapState(mapState)
    // Re-tints the tiles each time the theme flips between light and dark.
    LaunchedEffect(isDark) { mapState.applyTileTint(isDark) }

    // Set on touch, cleared after every programmatic camera move; drives the "search here" offer.
    var userMoved by remember { mutableStateOf(false) }

    // The listeners below are registered once per map state, so they read these holders to reach
    // the latest callbacks and strip fraction rather than the ones captured at first composition.
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentOnSearchArea by rememberUpdatedState(onSearchArea)
    val pinnedFraction = rememberUpdatedState(visibleFraction)

    // Runs once per map state: registers the clusterer and the touch listeners.
    LaunchedEffect(mapState) {
        // Tapping a cluster zooms onto its markers.
        mapState.addClusterer(
            CLUSTERER,
            44.dp,
            Custom(false) { cluster ->
                scope.launch {
                    // Frames the cluster's marker positions within the visible strip; the
                    // programmatic move then clears the touch flag.
                    fitCamera(mapState, cluster.markers.map { it.x to it.y }, pinnedFraction.value, CLUSTER_MIN_SPAN)
                    userMoved = false
                }
            },
        ) { ids -> { ClusterBubble(ids.size) } }
        // Business markers use the business id as their marker id, so parsing it back yields the
        // id to select; non-numeric ids give null and are ignored.
        mapState.onMarkerClick { id, _, _ ->
            id.toLongOrNull()?.let(currentOnSelect)
        }
        // A tap on empty map clears the selection.
        mapState.onTap { _, _ -> currentOnSelect(null) }
        // Any touch sets the flag, including a tap that does not pan.
        mapState.onTouchDown { userMoved = true }
        // Long press searches around the pressed point.
        mapState.onLongPress { x, y ->
            scope.launch {
                val point = fromNormalized(x, y)
                currentOnSearchArea(areaAround(mapState, point, pinnedFraction.value))
                // The screen offset places the pressed point horizontally centred and at
                // fraction/2 of the view's height; with a fraction of 0.6 it lands 30% down, the
                // middle of the visible strip.
                mapState.scrollTo(x, y, mapState.scale, tween(350), Offset(-0.5f, -pinnedFraction.value / 2))
            }
        }
    }

    // Only businesses with coordinates are placed.
    val markers = remember(businesses) {
        // Businesses missing either coordinate are dropped, so they get no pin and cannot be
        // scrolled to on selection.
        businesses.mapNotNull { biz ->
            val lat = biz.latitude
            val lng = biz.longitude
            if (lat != null && lng != null) biz to GeoPoint(lat, lng).toNormalized() else null
        }
    }

    // Kept as a geographic point because the ring and the mark's size need latitude and
    // kilometres; me and pickedPoint are already normalized map coordinates.
    val searchCenter = area.latitude?.let { GeoPoint(it, area.longitude!!) }
    // A City area carries its own committed radius; every other area uses the radius passed in.
    val committedRadiusKm = (area as? SearchArea.City)?.radiusKm ?: radiusKm
    val fitsArea = searchCenter != null
    val me = (area as? SearchArea.NearMe)?.let { GeoPoint(it.latitude, it.longitude).toNormalized() }
    val pickedPoint = (area as? SearchArea.Picked)?.let { GeoPoint(it.latitude, it.longitude).toNormalized() }

    // Rebuilds every marker whenever the results, locations or area change; z order is area mark
    // -1, location dots 0, pins 1, selected pin 2.
    LaunchedEffect(markers, me, pickedPoint, searchCenter, committedRadiusKm) {
        mapState.removeAllMarkers()
        // The searched area's mark, below everything else.
        searchCenter?.let { center ->
            val (x, y) = center.toNormalized()
            mapState.addMarker(
                id = AREA_LOGO_MARKER,
                x = x,
                y = y,
                relativeOffset = Offset(-0.5f, -0.5f),
                zIndex = -1f,
                clickable = false,
            ) {
                // The mark gets the map state so it can size itself from the current scale.
                AreaLogo(mapState, center, committedRadiusKm)
            }
        }
        if (me != null) {
            mapState.addMarker(
                id = ME_MARKER,
                x = me.first,
                y = me.second,
                relativeOffset = Offset(-0.5f, -0.5f),
                zIndex = 0f,
                clickable = false,
            ) {
                MyLocationDot()
            }
        }
        if (pickedPoint != null) {
            // None of the area mark, the user dot or the picked dot has a clustering strategy, so
            // none of them is ever merged into a cluster.
            mapState.addMarker(
                id = "picked",
                x = pickedPoint.first,
                y = pickedPoint.second,
                relativeOffset = Offset(-0.5f, -0.5f),
                zIndex = 0f,
                clickable = false,
            ) {
                PickedAreaDot()
            }
        }
        for ((biz, pos) in markers) {
            mapState.addMarker(
                id = biz.id.toString(),
                x = pos.first,
                y = pos.second,
                // Anchor the pin at its bottom centre.
                relativeOffset = Offset(-0.5f, -1f),
                // A pin still selected keeps its lift when the results are re-added.
                zIndex = if (selectedId.value == biz.id) 2f else 1f,
                renderingStrategy = RenderingStrategy.Clustering(CLUSTERER),
            ) {
                BusinessPin(biz, selectedId.value == biz.id)
            }
        }
        // Without an area to frame, frame the results and the user's location.
        if (!fitsArea) {
            // With no area centre to fit, the camera frames all pins plus the user's location when
            // present.
            fitCamera(mapState, markers.map { it.second } + listOfNotNull(me), pinnedFraction.value)
        }
        // Cleared after the rebuild so a touch made before it does not leave the "search here"
        // check running.
        userMoved = false
    }

    // The radius ring around the searched area.
    val accent = MaterialTheme.colorScheme.primary
    // Keyed on the accent colour too, so a theme change redraws the ring in the new colour;
    // removing first keeps a single path under this id, and a null centre leaves no ring.
    LaunchedEffect(searchCenter, committedRadiusKm, accent) {
        mapState.removePath(RADIUS_PATH)
        val center = searchCenter ?: return@LaunchedEffect
        mapState.addPath(id = RADIUS_PATH, width = 2.dp, color = accent.copy(alpha = 0.55f)) {
            // The ring is built from circlePoints for the centre and radius and drawn at 55% of
            // the accent's opacity.
            addPoints(circlePoints(center, committedRadiusKm))
        }
    }

    // Kept apart from the marker effect so selection or result changes do not reframe the camera;
    // only a new centre or radius does.
    LaunchedEffect(searchCenter, committedRadiusKm) {
        val center = searchCenter ?: return@LaunchedEffect
        fitArea(mapState, center, committedRadiusKm, pinnedFraction.value)
        userMoved = false
    }

    // The selected pin is lifted above its neighbours, kept out of clusters and scrolled to the
    // centre of the visible strip.
    var liftedId by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(selectedId.value) {
        // The previously lifted pin drops back to the plain pin height of 1.
        liftedId?.let { mapState.updateMarkerZ(it.toString(), 1f) }
        val selected = selectedId.value
        liftedId = selected
        // The exempt list is replaced by just the selected id, or emptied, so only the selected
        // pin stays out of clusters.
        mapState.setClustererExemptList(CLUSTERER, setOfNotNull(selected?.toString()))
        val id = selected ?: return@LaunchedEffect
        mapState.updateMarkerZ(id.toString(), 2f)
        // A selected id with no placed pin is lifted and exempted but not scrolled to.
        val (x, y) = markers.firstOrNull { it.first.id == id }?.second ?: return@LaunchedEffect
        mapState.scrollTo(x, y, mapState.scale, tween(350), Offset(-0.5f, -pinnedFraction.value / 2))
        userMoved = false
    }

    // "Search here" is offered once a user-moved camera settles far enough from the committed area.
    var offerSearchHere by remember { mutableStateOf(false) }
    // Restarting on an area change hides the pill and, while the flag is still set, starts
    // listening again.
    LaunchedEffect(userMoved, area) {
        offerSearchHere = false
        if (!userMoved) return@LaunchedEffect
        // Measures each time the camera stops moving, so a later pan, while the flag is still set,
        // is judged again.
        mapState.idleStateFlow().filter { it }.collect {
            val view = mapState.visibleBoundingBox()
            val (cx, cy) = stripCenter(view, pinnedFraction.value)
            val committed = area.latitude?.let { GeoPoint(it, area.longitude!!).toNormalized() }
            // Offered when no area is committed, or the committed point is off the strip centre by
            // more than 20% of the view's width, or 20% of the strip's height; for example a view
            // 0.01 wide gives a horizontal limit of 0.002.
            offerSearchHere = committed == null ||
                abs(committed.first - cx) > (view.xRight - view.xLeft) * MOVED_THRESHOLD ||
                abs(committed.second - cy) > (view.yBottom - view.yTop) * pinnedFraction.value * MOVED_THRESHOLD
        }
    }

    BoxWithConstraints(modifier.background(mapBackground(isDark))) {
        // Height of the visible strip in dp; 800dp at a fraction of 0.5 gives 400dp.
        val strip = maxHeight * visibleFraction

        MapUI(
            modifier = Modifier.fillMaxSize(),
            state = mapState,
        )

        // Soft shadow along the top edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(14.dp)
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = if (isDark) 0.35f else 0.1f), Color.Transparent))),
        )

        // "Search here" and the pick-mode hint, at the top centre.
        Box(Modifier.fillMaxWidth().padding(top = 12.dp), Alignment.TopCenter) {
            // Hidden in pick mode, where the hint and confirm button take its place.
            AnimatedVisibility(
                visible = offerSearchHere && !pickMode,
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it },
            ) {
                MapPill("جستجو در این محدوده", Lucide.RefreshCw) {
                    scope.launch {
                        // The touch flag is left set here, so the idle collector keeps running and
                        // may offer the pill again after the next pan settles.
                        currentOnSearchArea(visibleArea(mapState, pinnedFraction.value))
                        offerSearchHere = false
                    }
                }
            }
            AnimatedVisibility(
                visible = pickMode,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The hint pill does nothing when clicked.
                MapPill("نقشه را جابه‌جا کنید", Lucide.MapPin) {}
            }
        }

        if (pickMode) {
            // Remembered so the same flow is collected across recompositions; the pin is told it
            // is moving whenever the map is not idle.
            val idle by remember(mapState) { mapState.idleStateFlow() }.collectAsState()
            // The pin's tip lands in the centre of the visible strip.
            CenterPin(!idle, Modifier.align(Alignment.TopCenter).offset(y = strip / 2 - CenterPinTip))
        }

        Box(
            Modifier
                .fillMaxSize()
                .offset { IntOffset(0, -bottomInset().roundToPx()) }
                .padding(bottom = 16.dp),
        ) {
            val pickBarHeightTarget = if (pickMode) 60.dp else 0.dp
            // Lifts the attribution by the confirm button's height while in pick mode so the two
            // do not overlap, animating the change.
            val pickBarHeight by animateDpAsState(pickBarHeightTarget)
            MapAttribution(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 12.dp, bottom = pickBarHeight),
            )
            AnimatedVisibility(
                visible = pickMode,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 },
            ) {
                Button(
                    onClick = {
                        // Searches around the centre of the visible strip.
                        scope.launch {
                            // Requests a search for the current visible area, as the "search here"
                            // pill does.
                            currentOnSearchArea(visibleArea(mapState, pinnedFraction.value))
                        }
                    },
                    modifier = Modifier.height(48.dp),
                    shape = CircleShape,
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp),
                    contentPadding = PaddingValues(horizontal = 22.dp),
                ) {
                    Text("خودِ محدوده", style = MaterialTheme.typography.labelLarge)
                }
            }
            MapControls(
                pickMode = pickMode,
                locating = locating,
                onTogglePickMode = onTogglePickMode,
                onLocate = onLocate,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp),
            )
        }
    }
}

/**
 * The brand mark drawn faintly inside the searched area, sized to [AREA_LOGO_SHARE] of the area's
 * on-screen diameter.
 */
@Composable
private fun AreaLogo(state: MapState, center: GeoPoint, radiusKm: Double) {
    val density = LocalDensity.current.density
    // The diameter is turned into pixels at the current scale, converted to dp and halved; at
    // latitude 0 with a 2 km radius and scale 0.05 on a density of 2, that is about 13,396 px ×
    // 0.05 ÷ 2 × 0.5 ≈ 167dp, clamped to 32–1200dp.
    val size = (
        2 * radiusKm / (cos(center.latitude * PI / 180.0) * 40075.0) * WORLD_PX *
            state.scale / density * AREA_LOGO_SHARE
        ).toFloat().coerceIn(32f, 1200f).dp
    NoobatyarMark(
        MaterialTheme.colorScheme.primary.copy(alpha = AREA_LOGO_ALPHA),
        Modifier.size(size),
    )
}

/** A ring open at the top with a check mark inside and a dot in the gap. */
@Composable
private fun NoobatyarMark(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // All geometry scales with the smaller side, so the mark stays square and centred in a
        // non-square box.
        val d = size.minDimension
        val mid = Offset(d / 2, d / 2)
        val stroke = Stroke(width = 0.07f * d, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val r = 0.37f * d
        // Angles run clockwise from three o'clock, so starting at -68° and sweeping 316° leaves a
        // 44° gap centred on -90°, straight up.
        drawArc(
            color = color,
            startAngle = -68f,
            sweepAngle = 316f,
            useCenter = false,
            topLeft = Offset(mid.x - r, mid.y - r),
            size = Size(2 * r, 2 * r),
            style = stroke,
        )
        // A short stroke down and to the right, then a longer one up and to the right, both
        // relative to the centre.
        val check = Path().apply {
            moveTo(mid.x - 0.186f * d, mid.y + 0.029f * d)
            lineTo(mid.x - 0.057f * d, mid.y + 0.157f * d)
            lineTo(mid.x + 0.2f * d, mid.y - 0.1f * d)
        }
        drawPath(check, color, style = stroke)
        // The dot sits 0.4 of the size above the centre, just beyond the ring's 0.37 radius,
        // inside the top gap.
        drawCircle(color, radius = d * 0.045f, center = Offset(mid.x, mid.y - d * 0.4f))
    }
}
