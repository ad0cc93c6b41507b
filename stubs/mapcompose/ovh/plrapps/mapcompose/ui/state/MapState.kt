// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.ui.state

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import ovh.plrapps.mapcompose.api.Custom
import ovh.plrapps.mapcompose.core.ColorFilterProvider
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.layout.Forced
import ovh.plrapps.mapcompose.ui.state.markers.model.RenderingStrategy
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow

/**
 * A tiled map: a pyramid of [levelCount] levels of [tileSize] px tiles whose deepest level is
 * [fullWidth] × [fullHeight] px at scale 1 (level L has 2^L tiles per side when the sizes match).
 * Positions are normalised to [0, 1]². The camera is the normalised point at the centre of the
 * view plus the scale; tiles are loaded by up to [workerCount] workers.
 */
class MapState(
    internal val levelCount: Int,
    internal val fullWidth: Int,
    internal val fullHeight: Int,
    internal val tileSize: Int = 256,
    workerCount: Int = 8,
    initialValuesBuilder: InitialValues.() -> Unit = {},
) {
    private val initial = InitialValues().apply(initialValuesBuilder)
    internal val minScale = initial.minScale
    internal val maxScale = initial.maxScale
    private val magnifyingFactor = initial.magnifyingFactor
    private val preloadingPadding = initial.preloadingPadding

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val workers = Semaphore(workerCount)
    internal val mutex = MutatorMutex()

    internal var centerX by mutableDoubleStateOf(initial.x.coerceIn(0.0, 1.0))
    internal var centerY by mutableDoubleStateOf(initial.y.coerceIn(0.0, 1.0))
    internal var cameraScale by mutableDoubleStateOf(initial.scale.coerceIn(minScale, maxScale))
    internal var viewSize by mutableStateOf(IntSize.Zero)

    internal var tileProvider: TileStreamProvider? = null
    internal var colorFilterProvider by mutableStateOf<ColorFilterProvider?>(null)
    internal var background by mutableStateOf(Color.White)
    internal val tiles = mutableStateMapOf<TileKey, ImageBitmap>()
    private val loading = HashMap<TileKey, Job>()

    internal val markers = mutableStateListOf<MarkerData>()
    internal val clusterers = mutableStateMapOf<String, Clusterer>()
    internal val paths = mutableStateListOf<PathData>()

    internal var tapCb: ((Double, Double) -> Unit)? = null
    internal var longPressCb: ((Double, Double) -> Unit)? = null
    internal var touchDownCb: (() -> Unit)? = null
    internal var markerClickCb: ((String, Double, Double) -> Unit)? = null

    internal val idle = MutableStateFlow(true)
    private var idleJob: Job? = null

    /** Stops tile loading and every job of this map. */
    fun shutdown() {
        scope.cancel()
    }

    internal fun setCamera(x: Double, y: Double, s: Double) {
        centerX = x.coerceIn(0.0, 1.0)
        centerY = y.coerceIn(0.0, 1.0)
        cameraScale = s.coerceIn(minScale, maxScale)
        // The map counts as idle once it has not moved for 400 ms.
        idle.value = false
        idleJob?.cancel()
        idleJob = scope.launch {
            delay(400)
            idle.value = true
        }
    }

    /** Screen position (px) of the normalised point ([x], [y]). */
    internal fun toScreen(x: Double, y: Double): Offset = Offset(
        ((x - centerX) * fullWidth * cameraScale + viewSize.width / 2.0).toFloat(),
        ((y - centerY) * fullHeight * cameraScale + viewSize.height / 2.0).toFloat(),
    )

    /** Normalised point under the screen position [p] (px). */
    internal fun toNormalized(p: Offset): Pair<Double, Double> =
        centerX + (p.x - viewSize.width / 2.0) / (fullWidth * cameraScale) to
            centerY + (p.y - viewSize.height / 2.0) / (fullHeight * cameraScale)

    internal suspend fun awaitLayout(): IntSize = snapshotFlow { viewSize }.first { it.width > 0 && it.height > 0 }

    /** Moves the camera to centre ([x], [y]) at scale [s] along [spec]; a touch cancels it. */
    internal suspend fun animateCamera(x: Double, y: Double, s: Double, spec: AnimationSpec<Float>) {
        mutex.mutate(MutatePriority.Default) {
            val x0 = centerX
            val y0 = centerY
            val s0 = cameraScale
            val s1 = s.coerceIn(minScale, maxScale)
            Animatable(0f).animateTo(1f, spec) {
                val t = value.toDouble()
                // The scale moves geometrically, so each zoom step takes the same time.
                setCamera(x0 + (x - x0) * t, y0 + (y - y0) * t, s0 * (s1 / s0).pow(t))
            }
            setCamera(x, y, s1)
        }
    }

    /** Level whose tiles fit scale [s]: the deepest level drawn at no more than its size. */
    internal fun levelFor(s: Double): Int =
        (ceil(levelCount - 1 + log2(s) - 1e-6).toInt() - magnifyingFactor).coerceIn(0, levelCount - 1)

    /** Full-resolution px covered by one tile at [level]. */
    internal fun tileSpan(level: Int): Double = tileSize * 2.0.pow(levelCount - 1 - level)

    /** The tiles of the current level in view, widened by the preloading padding. */
    internal fun wantedTiles(): Set<TileKey> {
        val size = viewSize
        if (size.width == 0 || size.height == 0) return emptySet()
        val level = levelFor(cameraScale)
        val span = tileSpan(level) * cameraScale
        val pad = preloadingPadding
        val left = centerX * fullWidth * cameraScale - size.width / 2.0 - pad
        val top = centerY * fullHeight * cameraScale - size.height / 2.0 - pad
        val cols = ceil(fullWidth / tileSpan(level)).toInt()
        val rows = ceil(fullHeight / tileSpan(level)).toInt()
        val c0 = floor(left / span).toInt().coerceIn(0, cols - 1)
        val c1 = floor((left + size.width + 2 * pad) / span).toInt().coerceIn(0, cols - 1)
        val r0 = floor(top / span).toInt().coerceIn(0, rows - 1)
        val r1 = floor((top + size.height + 2 * pad) / span).toInt().coerceIn(0, rows - 1)
        return buildSet { for (r in r0..r1) for (c in c0..c1) add(TileKey(level, r, c)) }
    }

    /** Loads the [wanted] tiles not loaded yet, drops loads no longer wanted, and trims the cache. */
    internal fun requestTiles(wanted: Set<TileKey>) {
        val provider = tileProvider ?: return
        loading.keys.filter { it !in wanted }.forEach { loading.remove(it)?.cancel() }
        for (key in wanted) {
            if (key in tiles || key in loading) continue
            loading[key] = scope.launch {
                val image = workers.withPermit {
                    withContext(Dispatchers.IO) {
                        runCatching {
                            val bytes = provider.getTileStream(key.row, key.col, key.level)
                                ?.buffered()?.use { it.readByteArray() }
                            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                        }.getOrNull()
                    }
                }
                loading.remove(key)
                if (image != null) tiles[key] = image
            }
        }
        if (tiles.size > MAX_TILES) tiles.keys.filter { it !in wanted }.forEach { tiles.remove(it) }
    }

    private companion object {
        const val MAX_TILES = 150
    }
}

/** Values the map starts with. */
class InitialValues internal constructor() {
    internal var x = 0.5
    internal var y = 0.5
    internal var scale = 1.0
    internal var minScale = 0.0
    internal var maxScale = 2.0
    internal var magnifyingFactor = 0
    internal var preloadingPadding = 0

    /** Centre of the view, normalised. */
    fun scroll(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    fun scale(scale: Double) {
        this.scale = scale
    }

    fun minimumScaleMode(mode: Forced) {
        minScale = mode.scale
    }

    fun maxScale(maxScale: Double) {
        this.maxScale = maxScale
    }

    /** Draw tiles from [factor] levels coarser than the scale asks for. */
    fun magnifyingFactor(factor: Int) {
        magnifyingFactor = factor
    }

    /** Also load tiles this many px outside the view. */
    fun preloadingPadding(padding: Int) {
        preloadingPadding = padding
    }
}

internal data class TileKey(val level: Int, val row: Int, val col: Int)

internal class MarkerData(
    val id: String,
    val x: Double,
    val y: Double,
    val relativeOffset: Offset,
    zIndex: Float,
    val clickable: Boolean,
    val renderingStrategy: RenderingStrategy,
    val content: @Composable () -> Unit,
) {
    var zIndex by mutableFloatStateOf(zIndex)
}

internal class Clusterer(
    val id: String,
    val threshold: Dp,
    val behavior: Custom,
    val factory: (List<String>) -> (@Composable () -> Unit),
) {
    var exempt by mutableStateOf(emptySet<String>())
}

internal class PathData(val id: String, val points: List<Pair<Double, Double>>, val width: Dp, val color: Color)
