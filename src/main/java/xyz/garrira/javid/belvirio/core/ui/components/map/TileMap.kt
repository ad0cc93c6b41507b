package xyz.garrira.javid.belvirio.core.ui.components.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.ktor.client.HttpClient
import io.ktor.client.plugins.UserAgent
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readBuffer

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

import ovh.plrapps.mapcompose.api.addLayer
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.setColorFilterProvider
import ovh.plrapps.mapcompose.api.setMapBackground
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.layout.Forced
import ovh.plrapps.mapcompose.ui.state.MapState

import xyz.garrira.javid.belvirio.core.utils.AppInfo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * MapCompose (OpenStreetMap raster tiles) integration. Tiles (see `MapTiles` for the URL scheme)
 * are fetched via Ktor with an attributed User-Agent through a small Ktor-backed stream provider.
 */

const val MAP_SIGNATURE = "tilemap.example"

private val tileClient: HttpClient by lazy {
    HttpClient {
        install(UserAgent) { agent = "Noobatyar/${AppInfo.versionName} (+https://tilemap.example)" }
    }
}

/** Counts tiles the provider has successfully supplied. */
val loadedTileCount = MutableStateFlow(0)

/**
 * MapCompose hands over (row, col, zoom), but loadTile takes (zoom, col, row), so the arguments
 * are reordered on the next line.
 */
private val osmTiles = TileStreamProvider { row, col, zoomLvl ->
    val bytes = loadTile(zoomLvl, col, row) ?: return@TileStreamProvider null

    val buffer = Buffer().apply { write(bytes) }
    // Counts stale fallbacks as well as fresh tiles. Prefetch writes bypass this provider and are
    // not counted.
    loadedTileCount.update { it + 1 }
    buffer
}

/** Network fetch via the tile server. Null on HTTP/transport failure. */
private suspend fun download(zoom: Int, col: Int, row: Int): ByteArray? {
    return try {
        // The body is read inside execute because the streamed response is only readable within
        // that block. A non-2xx status gives null, so nothing is cached for it.
        tileClient.prepareGet(MapTiles.url(zoom, col, row)).execute { response ->
            if (!response.status.isSuccess()) null
            else TileRecolor.recolor(response.bodyAsChannel().readBuffer().readByteArray())
        }
    } catch (_: Throwable) {
        // Any failure, including one from recolouring, becomes null, and loadTile then falls back
        // to a stale cache entry.
        null // Offline / blocked.
    }
}

/**
 * Serves a fresh on-disk cache entry (see TileDiskCache) when there is one. Otherwise the tile
 * is downloaded (recoloured by TileRecolor) and persisted to the cache; if the download fails
 * we fall back to a stale cache entry so the map keeps painting instead of showing holes.
 */
suspend fun loadTile(zoom: Int, col: Int, row: Int): ByteArray? {
    val hit = TileDiskCache.read(zoom, col, row)

    return if (hit?.fresh == true) {
        hit.png
    } else {
        val fetched = download(zoom, col, row)
        when {
            // Only a successful download is written back; a stale entry served as fallback is left
            // as it is.
            fetched != null -> fetched.also {
                TileDiskCache.write(zoom, col, row, it)
            }
            hit != null -> hit.png
            else -> null
        }
    }
}

/** (zoom, ring radius in tiles) pairs warmed around the prefetch centre. */
private val PREFETCH_RINGS: List<Pair<Int, Int>> =
    listOf(11 to 2, 12 to 2, 13 to 3, 14 to 3)

private const val PREFETCH_CONCURRENCY = 4

/**
 * Trims the on-disk tile cache, then pre-warms it with a square area of tiles around [center]
 * at each zoom in [PREFETCH_RINGS], so zooming/panning there paints from disk instead of the
 * network. Tiles that already have a fresh cache entry are skipped.
 */
suspend fun prefetchTilesAround(center: GeoPoint) {
    TileDiskCache.trim()

    val (cx, cy) = center.toNormalized()
    // launch + a Semaphore(4) keeps ≤4 downloads in flight.
    val gate = Semaphore(PREFETCH_CONCURRENCY)

    // Returns only after every launched fetch has finished.
    coroutineScope {
        for ((zoom, rings) in PREFETCH_RINGS) {
            // For example, zoom 14 gives n = 16,384.
            val n = 1 shl zoom // columns == rows == 2^zoom
            val centerCol = (cx * n).toInt()
            val centerRow = (cy * n).toInt()
            // Each zoom covers a (2r+1)² square: 25 tiles at radius 2 and 49 at radius 3, so at
            // most 148 tiles in all. Offsets past the grid edge clamp onto the border tile rather
            // than wrapping.
            for (dc in -rings..rings) for (dr in -rings..rings) {
                val col = (centerCol + dc).coerceIn(0, n - 1)
                val row = (centerRow + dr).coerceIn(0, n - 1)
                // Fresh tiles are skipped before a coroutine is launched, so they take no permit.
                if (TileDiskCache.hasFresh(zoom, col, row)) continue
                launch {
                    gate.withPermit {
                        download(zoom, col, row)?.let { TileDiskCache.write(zoom, col, row, it) }
                    }
                }
            }
        }
    }
}

/** Standard Web-Mercator normalization to the `[0, 1]²` slippy-map grid. */
fun GeoPoint.toNormalized(): Pair<Double, Double> {
    val x = (longitude + 180.0) / 360.0
    val latRad = latitude * PI / 180.0
    // At latitude 0 this gives y = 0.5. Near the poles the value leaves [0, 1] and the clamp below
    // pins it to an edge.
    val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0
    // With cx = 1.0, the column computed in prefetch would be n, so it relies on the later
    // coerceIn.
    return x.coerceIn(0.0, 1.0) to y.coerceIn(0.0, 1.0)
}

/**
 * Inverse of [toNormalized]: maps slippy-map normalized `[0, 1]²` coordinates back to a
 * [GeoPoint].
 */
fun geoPointFromNormalized(x: Double, y: Double): GeoPoint {
    // y = 0.5 gives latitude 0, and y = 0 gives about 85.05°.
    val latRad = atan(sinh(PI * (1.0 - 2.0 * y)))
    val latitude = latRad * 180.0 / PI
    val longitude = x * 360.0 - 180.0
    return GeoPoint(latitude, longitude)
}

/** [geoPointFromNormalized] under the name the explore map calls. */
fun fromNormalized(x: Double, y: Double): GeoPoint = geoPointFromNormalized(x, y)

/** Haversine great-circle distance in kilometres. */
internal fun GeoPoint.distanceKmTo(other: GeoPoint): Double {
    val earthRadiusKm = 6371.0
    val dLat = (other.latitude - latitude) * PI / 180.0
    val dLon = (other.longitude - longitude) * PI / 180.0
    val a = sin(dLat / 2).pow(2) +
        cos(latitude * PI / 180.0) * cos(other.latitude * PI / 180.0) *
        sin(dLon / 2).pow(2)
    // For example, one degree of latitude comes to about 111.2 km.
    return 2 * earthRadiusKm * asin(sqrt(a))
}

/** [distanceKmTo] in the plain form the business map calls. */
@JvmName("distanceKmBetween")
internal fun distanceKmTo(from: GeoPoint, to: GeoPoint): Double = from.distanceKmTo(to)

/** Neutral map backing colour for [dark]. */
fun mapBackground(dark: Boolean): Color = Color(if (dark) 0xFFBDBEBA else 0xFFECEDE9)

/** Dark-mode tile filter: scales each colour channel by 0.8 and leaves alpha unchanged. */
private val DIM = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            0.8f, 0f, 0f, 0f, 0f, // R' = 0.8R
            0f, 0.8f, 0f, 0f, 0f, // G' = 0.8G
            0f, 0f, 0.8f, 0f, 0f, // B' = 0.8B
            0f, 0f, 0f, 1f, 0f,   // A  = A
        ),
    ),
)

/**
 * Re-tints the map for the active theme: every tile gets [DIM] in dark mode and no filter in
 * light mode, and the map background is set to [mapBackground]. Call [applyTileTint] again
 * whenever the theme changes.
 */
fun MapState.applyTileTint(dark: Boolean) {
    // The lambda captures dark and ignores the tile coordinates, so each call replaces the
    // previous filter.
    setColorFilterProvider { _, _, _ -> if (dark) DIM else null }
    setMapBackground(mapBackground(dark))
}

/** [applyTileTint] in the plain form the business map calls. */
@JvmName("applyTileTintTo")
fun applyTileTint(state: MapState, dark: Boolean) = state.applyTileTint(dark)

/**
 * Map scale for a slippy-map zoom level on a device of the given screen [density]. Web Mercator
 * doubles per zoom, so the tile scale is `density × 2^(zoom − 19)` — scale 1 at zoom 19 on
 * density 1, while a denser screen gets proportionally larger tiles.
 */
internal fun scaleForZoom(zoom: Double, density: Float): Double =
    density * 2.0.pow(zoom - MapTiles.MAX_ZOOM)

/**
 * A [MapState] over the tile server with 20 levels of 256px tiles. The user's pinch zoom is
 * clamped between zoom 5 and 20, converted via [scaleForZoom] so the bounds are density-aware.
 * Centers on [center] at [zoom], converted to the map's normalized `[0, 1]²` grid.
 */
fun newTileMapState(
    center: GeoPoint,
    zoom: Double,
    density: Float,
): MapState {
    // Pixel size of the whole world at level 19, the deepest of the 20 levels: 2^19 × 256 =
    // 134,217,728 px per side.
    val full = 2.0.pow(MapTiles.MAX_ZOOM).toInt() * MapTiles.TILE_SIZE
    val (cx, cy) = center.toNormalized()
    val state = MapState(20, full, full, MapTiles.TILE_SIZE, 16) {
        // Forced pins the minimum scale to zoom 5.
        minimumScaleMode(Forced(scaleForZoom(MapTiles.MIN_ZOOM.toDouble(), density)))
        maxScale(scaleForZoom(20.0, density))
        // On denser screens pick tiles from a coarser level (log2 of the density, rounded up).
        magnifyingFactor(ceil(log2(density.toDouble().coerceAtLeast(1.0))).toInt())
        preloadingPadding(256)
        scroll(cx, cy)
        scale(scaleForZoom(zoom, density))
    }
    state.addLayer(osmTiles)
    return state
}

/**
 * Shuts down [state] when the host composable leaves the composition, and whenever the state
 * instance is replaced.
 */
@Composable
fun DisposeMapState(state: MapState) {
    // Keyed on state, so a replaced instance is shut down before the new effect starts.
    DisposableEffect(state) { onDispose { state.shutdown() } }
}

/** [DisposeMapState] in the receiver form the business detail maps call. */
@Composable
@JvmName("DisposeThisMapState")
fun MapState.DisposeMapState() = DisposeMapState(this)

/**
 * The on-screen diameter (dp) of the [radiusMeters] search area at [latitude]: the Web-Mercator
 * ground resolution (ground m/px = `C·cos(lat) / worldPx`) at the current map scale, converted
 * px→dp.
 */
fun MapState.areaDiameterDp(
    radiusMeters: Int,
    latitude: Double,
    density: Float,
): Dp {
    val worldPx = MapTiles.TILE_SIZE * 2.0.pow(MapTiles.MAX_ZOOM) * scale
    // 40,075,016.686 m is the equatorial circumference. At scale 1 and the equator this is about
    // 0.2986 m/px.
    val groundResolution = cos(latitude * PI / 180.0) * 40_075_016.686 / worldPx
    // For example, a 1,000 m radius at scale 1 on the equator spans about 6,698 px, which is about
    // 3,349 dp at density 2.
    return ((2 * radiusMeters / groundResolution) / density).dp
}

/** [areaDiameterDp] in the plain form the business map calls. */
@JvmName("areaDiameterDpOf")
fun areaDiameterDp(state: MapState, radiusMeters: Int, latitude: Double, density: Float): Dp =
    state.areaDiameterDp(radiusMeters, latitude, density)

/** The search-radius disc, tinted with the theme's primary colour. */
@Composable
fun AreaCircle(diameter: Dp, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .size(diameter)
            .background(primary.copy(alpha = 0.18f), CircleShape)
            .border(2.dp, primary.copy(alpha = 0.7f), CircleShape),
    )
}

/** Small pill with the map signature and the OpenStreetMap credit. */
@Composable
fun MapAttribution(modifier: Modifier = Modifier) {
    val surface = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
    Column(
        modifier = modifier
            .background(surface, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = MAP_SIGNATURE,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
        // Marked Ltr so the © glyph never reorders under RTL layouts.
        Text(
            text = "\u00a9 OpenStreetMap \u00b7 HOT",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(textDirection = TextDirection.Ltr),
        )
    }
}
