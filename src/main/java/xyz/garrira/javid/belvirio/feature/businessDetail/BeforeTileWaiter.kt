package xyz.garrira.javid.belvirio.feature.businessDetail

import kotlinx.coroutines.flow.first
import xyz.garrira.javid.belvirio.core.ui.components.map.loadedTileCount

internal class BeforeTileWaiter(private val before: Int) {
    // Waits until the loaded tile count has grown by at least six past where it was.
    suspend fun await(): Int {
        // Returns the first count seen at or past the threshold, which can overshoot if several
        // tiles arrive at once.
        return loadedTileCount.first { it >= before + 6 }
    }
}
