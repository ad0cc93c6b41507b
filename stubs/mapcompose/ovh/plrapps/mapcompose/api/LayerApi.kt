// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.api

import androidx.compose.ui.graphics.Color
import ovh.plrapps.mapcompose.core.ColorFilterProvider
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.state.MapState

/** Draws the tiles of [tileStreamProvider] (the map has one tile layer; a new one replaces it). */
fun MapState.addLayer(tileStreamProvider: TileStreamProvider) {
    tileProvider = tileStreamProvider
    tiles.clear()
}

/** Replaces the per-tile colour filter. */
fun MapState.setColorFilterProvider(provider: ColorFilterProvider) {
    colorFilterProvider = provider
}

/** Colour drawn where no tile is shown. */
fun MapState.setMapBackground(color: Color) {
    background = color
}
