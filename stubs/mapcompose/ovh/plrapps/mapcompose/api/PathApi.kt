// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.api

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import ovh.plrapps.mapcompose.ui.state.MapState
import ovh.plrapps.mapcompose.ui.state.PathData

/** Collects the points of a path. */
class PathDataBuilder internal constructor() {
    internal val points = ArrayList<Pair<Double, Double>>()

    /** Appends normalised (x, y) points. */
    fun addPoints(points: List<Pair<Double, Double>>) {
        this.points.addAll(points)
    }
}

/** Draws a polyline through the points [builder] adds; a path with an existing [id] replaces it. */
fun MapState.addPath(id: String, width: Dp, color: Color, builder: PathDataBuilder.() -> Unit) {
    val path = PathData(id, PathDataBuilder().apply(builder).points, width, color)
    val at = paths.indexOfFirst { it.id == id }
    if (at >= 0) paths[at] = path else paths.add(path)
}

/** Removes path [id]; unknown ids are ignored. */
fun MapState.removePath(id: String) {
    paths.removeAll { it.id == id }
}
