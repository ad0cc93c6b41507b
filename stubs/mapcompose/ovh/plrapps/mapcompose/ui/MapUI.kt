// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.ui

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.BoundingBox
import ovh.plrapps.mapcompose.api.ClusterData
import ovh.plrapps.mapcompose.api.MarkerDataSnapshot
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.state.Clusterer
import ovh.plrapps.mapcompose.ui.state.MapState
import ovh.plrapps.mapcompose.ui.state.MarkerData
import ovh.plrapps.mapcompose.ui.state.markers.model.RenderingStrategy
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Shows [state]: its tiles, paths and markers. One finger pans, two fingers pan and zoom; taps,
 * long presses, touches and marker / cluster taps go to the state's callbacks.
 */
@Composable
fun MapUI(modifier: Modifier = Modifier, state: MapState) {
    val density = LocalDensity.current.density
    // Has the frame clock animations need, unlike the state's own scope.
    val scope = rememberCoroutineScope()
    LaunchedEffect(state) {
        snapshotFlow { state.wantedTiles() }.collect { state.requestTiles(it) }
    }
    val items by remember(state, density) {
        derivedStateOf(structuralEqualityPolicy()) { renderItems(state, density) }
    }
    Box(
        modifier
            .clipToBounds()
            .onSizeChanged { state.viewSize = it }
            .pointerInput(state) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    state.touchDownCb?.invoke()
                    // A touch stops a running camera move.
                    state.scope.launch { state.mutex.mutate(MutatePriority.UserInput) {} }
                }
            }
            .pointerInput(state) {
                // Only single taps and long presses are handled, so a double tap does nothing in
                // this stub, while MapCompose zooms in on a double tap.
                detectTapGestures(
                    onTap = { p -> state.toNormalized(p).let { (x, y) -> state.tapCb?.invoke(x, y) } },
                    onLongPress = { p -> state.toNormalized(p).let { (x, y) -> state.longPressCb?.invoke(x, y) } },
                )
            }
            .pointerInput(state) {
                // Movement stops as soon as the fingers lift because this stub has no fling,
                // whereas MapCompose keeps the map scrolling with the release velocity.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    // The point that was under the fingers stays under them.
                    val (px, py) = state.toNormalized(centroid - pan)
                    val s = (state.cameraScale * zoom).coerceIn(state.minScale, state.maxScale)
                    state.setCamera(
                        px - (centroid.x - state.viewSize.width / 2.0) / (state.fullWidth * s),
                        py - (centroid.y - state.viewSize.height / 2.0) / (state.fullHeight * s),
                        s,
                    )
                }
            }
            .drawBehind { drawMap(state) },
    ) {
        Layout(
            content = {
                for (item in items) key(item.key) {
                    Box(Modifier.layoutId(item).then(clickModifier(state, item, scope))) {
                        if (item.cluster == null) item.markers[0].content()
                        else remember(item.markers) { item.cluster.factory(item.markers.map { it.id }) }()
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints()) to it.layoutId as Item }
            layout(constraints.maxWidth, constraints.maxHeight) {
                for ((p, item) in placeables) {
                    val at = state.toScreen(item.x, item.y)
                    p.place(
                        (at.x + item.anchor.x * p.width).roundToInt(),
                        (at.y + item.anchor.y * p.height).roundToInt(),
                        item.markers.maxOf { it.zIndex },
                    )
                }
            }
        }
    }
}

/** A marker drawn alone, or a group of clustered markers drawn by its [cluster]. */
private data class Item(val markers: List<MarkerData>, val cluster: Clusterer?) {
    val key = (cluster?.id ?: "") + ":" + markers.joinToString(",") { it.id }
    val x = markers.sumOf { it.x } / markers.size
    val y = markers.sumOf { it.y } / markers.size
    val anchor = if (cluster == null) markers[0].relativeOffset else Offset(-0.5f, -0.5f)
}

/** Groups, per clusterer, markers closer on screen than its threshold to a group's first marker. */
private fun renderItems(state: MapState, density: Float): List<Item> {
    val items = ArrayList<Item>()
    val groups = HashMap<String, MutableList<MutableList<MarkerData>>>()
    for (m in state.markers) {
        val cluster = (m.renderingStrategy as? RenderingStrategy.Clustering)?.let { state.clusterers[it.clustererId] }
        if (cluster == null || m.id in cluster.exempt) {
            items.add(Item(listOf(m), null))
            continue
        }
        val threshold = cluster.threshold.value * density
        val own = groups.getOrPut(cluster.id) { ArrayList() }
        val group = own.firstOrNull {
            hypot((it[0].x - m.x) * state.fullWidth, (it[0].y - m.y) * state.fullHeight) * state.cameraScale < threshold
        }
        if (group != null) group.add(m) else own.add(mutableListOf(m))
    }
    for ((id, own) in groups) for (g in own) items.add(Item(g, if (g.size > 1) state.clusterers[id] else null))
    return items
}

private fun clickModifier(state: MapState, item: Item, scope: CoroutineScope): Modifier {
    val cluster = item.cluster
    return when {
        cluster != null -> Modifier.pointerInput(item) {
            detectTapGestures {
                cluster.behavior.onClick(ClusterData(item.x, item.y, item.markers.map { MarkerDataSnapshot(it.id, it.x, it.y) }))
                if (cluster.behavior.withDefaultBehavior) scope.launch {
                    state.scrollTo(BoundingBox(item.markers.minOf { it.x }, item.markers.minOf { it.y },
                        item.markers.maxOf { it.x }, item.markers.maxOf { it.y }))
                }
            }
        }
        item.markers[0].clickable -> Modifier.pointerInput(item) {
            detectTapGestures { item.markers[0].let { state.markerClickCb?.invoke(it.id, it.x, it.y) } }
        }
        else -> Modifier
    }
}

/** Background, then the loaded tiles (coarser levels first, so finer ones cover them), then paths. */
private fun DrawScope.drawMap(state: MapState) {
    drawRect(state.background)
    val origin = state.toScreen(0.0, 0.0)
    val filters = state.colorFilterProvider
    for ((key, image) in state.tiles.entries.sortedBy { it.key.level }) {
        val span = state.tileSpan(key.level) * state.cameraScale
        val left = origin.x + key.col * span
        val top = origin.y + key.row * span
        if (left > size.width || top > size.height || left + span < 0 || top + span < 0) continue
        val l = left.roundToInt()
        val t = top.roundToInt()
        drawImage(
            image,
            dstOffset = IntOffset(l, t),
            dstSize = IntSize((left + span).roundToInt() - l, (top + span).roundToInt() - t),
            colorFilter = filters?.getColorFilter(key.row, key.col, key.level),
        )
    }
    for (path in state.paths) {
        if (path.points.size < 2) continue
        val line = Path()
        path.points.forEachIndexed { i, (x, y) ->
            val p = state.toScreen(x, y)
            if (i == 0) line.moveTo(p.x, p.y) else line.lineTo(p.x, p.y)
        }
        drawPath(line, path.color, style = Stroke(path.width.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
