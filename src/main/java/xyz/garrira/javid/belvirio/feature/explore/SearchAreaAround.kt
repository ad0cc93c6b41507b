/*
 * Builds an area around a normalized map point and hands it to the search callback.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.runtime.State
import ovh.plrapps.mapcompose.ui.state.MapState
import xyz.garrira.javid.belvirio.core.ui.components.map.geoPointFromNormalized

private suspend fun searchAreaAround(
    state: MapState,
    x: Double,
    y: Double,
    searchArea: State<(MapArea) -> Unit>,
    fraction: State<Float>,
) {
    // The point is converted to a geo point first; callback and fraction are read at call time.
    searchArea.value(areaAround(state, geoPointFromNormalized(x, y), fraction.value))
}
