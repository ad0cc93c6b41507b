/*
 * Suspends until the shared loaded tile count reaches four past start, then returns that count.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import kotlinx.coroutines.flow.first
import xyz.garrira.javid.belvirio.core.ui.components.map.loadedTileCount

internal class StartTileWaiter(private val start: Int) {
    suspend fun await(): Int {
        // For example, start 10 resumes at the first emitted count of 14 or more.
        return loadedTileCount.first { it >= start + 4 }
    }
}
