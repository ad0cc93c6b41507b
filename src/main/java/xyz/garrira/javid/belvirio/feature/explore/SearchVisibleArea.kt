/*
 * Passes the map's visible area, computed with the current fraction, to whichever search callback
 * the State holds.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.runtime.State
import ovh.plrapps.mapcompose.ui.state.MapState

private suspend fun searchVisibleArea(
    state: MapState,
    searchArea: State<(MapArea) -> Unit>,
    fraction: State<Float>,
) {
    searchArea.value(visibleArea(state, fraction.value))
}
