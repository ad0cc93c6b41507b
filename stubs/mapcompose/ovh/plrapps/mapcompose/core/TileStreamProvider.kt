// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.core

import androidx.compose.ui.graphics.ColorFilter
import kotlinx.io.RawSource

/** Supplies the image bytes of one tile (PNG/JPEG), or null when the tile is not available. */
fun interface TileStreamProvider {
    suspend fun getTileStream(row: Int, col: Int, zoomLvl: Int): RawSource?
}

/** The colour filter to draw one tile with, or null for none. */
fun interface ColorFilterProvider {
    fun getColorFilter(row: Int, col: Int, zoomLvl: Int): ColorFilter?
}
