// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.api

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import ovh.plrapps.mapcompose.ui.state.Clusterer
import ovh.plrapps.mapcompose.ui.state.MapState
import ovh.plrapps.mapcompose.ui.state.MarkerData
import ovh.plrapps.mapcompose.ui.state.markers.model.RenderingStrategy

/**
 * Draws [c] at the normalised point ([x], [y]), shifted by [relativeOffset] times its own size
 * ((-0.5, -1) puts its bottom centre on the point); higher [zIndex] draws on top. A marker with
 * an existing [id] replaces it.
 */
fun MapState.addMarker(
    id: String,
    x: Double,
    y: Double,
    relativeOffset: Offset = Offset(-0.5f, -1f),
    zIndex: Float = 0f,
    clickable: Boolean = true,
    renderingStrategy: RenderingStrategy = RenderingStrategy.Default,
    c: @Composable () -> Unit,
) {
    val marker = MarkerData(id, x, y, relativeOffset, zIndex, clickable, renderingStrategy, c)
    val at = markers.indexOfFirst { it.id == id }
    if (at >= 0) markers[at] = marker else markers.add(marker)
}

/** Removes the marker [id]; false when there is none. */
fun MapState.removeMarker(id: String): Boolean = markers.removeAll { it.id == id }

fun MapState.removeAllMarkers() {
    markers.clear()
}

/** Changes the drawing order of marker [id]; unknown ids are ignored. */
fun MapState.updateMarkerZ(id: String, zIndex: Float) {
    markers.firstOrNull { it.id == id }?.zIndex = zIndex
}

/** Cluster tap: [onClick] gets the cluster; [withDefaultBehavior] also zooms onto its markers. */
data class Custom(val withDefaultBehavior: Boolean = false, val onClick: (ClusterData) -> Unit)

/** A tapped cluster: its normalised position and its markers. */
data class ClusterData(val x: Double, val y: Double, val markers: List<MarkerDataSnapshot>)

data class MarkerDataSnapshot(val id: String, val x: Double, val y: Double)

/**
 * Groups the markers drawn with `RenderingStrategy.Clustering(id)` that lie closer than
 * [clusteringThreshold] on screen; a group is drawn with the composable [clusterFactory] makes
 * from its marker ids.
 */
fun MapState.addClusterer(
    id: String,
    clusteringThreshold: Dp,
    clusterClickBehavior: Custom,
    clusterFactory: (ids: List<String>) -> (@Composable () -> Unit),
) {
    clusterers[id] = Clusterer(id, clusteringThreshold, clusterClickBehavior, clusterFactory)
}

/** Markers of clusterer [id] that are never grouped (replaces the previous set). */
fun MapState.setClustererExemptList(id: String, markersToExempt: Set<String>) {
    clusterers[id]?.exempt = markersToExempt
}

fun MapState.onMarkerClick(cb: (id: String, x: Double, y: Double) -> Unit) {
    markerClickCb = cb
}

/** Tap on the map outside clickable markers, in normalised coordinates. */
fun MapState.onTap(tapCb: (x: Double, y: Double) -> Unit) {
    this.tapCb = tapCb
}

fun MapState.onLongPress(longPressCb: (x: Double, y: Double) -> Unit) {
    this.longPressCb = longPressCb
}

/** Called when a finger touches the map, before any other callback of that touch. */
fun MapState.onTouchDown(cb: () -> Unit) {
    touchDownCb = cb
}
