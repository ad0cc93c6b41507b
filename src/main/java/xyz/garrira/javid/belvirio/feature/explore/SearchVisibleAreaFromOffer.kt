/*
 * Dismisses the search-here offer, then searches the visible map area using the current fraction.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ovh.plrapps.mapcompose.ui.state.MapState

private suspend fun searchVisibleAreaFromOffer(
    state: MapState,
    offerSearchHere: MutableState<Boolean>,
    searchArea: State<(MapArea) -> Unit>,
    fraction: State<Float>,
) {
    // Cleared before the search runs, so the offer stays hidden even if the callback throws.
    offerSearchHere.value = false
    searchArea.value(visibleArea(state, fraction.value))
}
