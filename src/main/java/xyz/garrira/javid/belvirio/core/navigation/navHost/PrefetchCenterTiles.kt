/*
 * Suspends while map tiles around the given center point are prefetched through
 * prefetchTilesAround.
 */
package xyz.garrira.javid.belvirio.core.navigation.navHost

import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.prefetchTilesAround

internal suspend fun prefetchCenterTiles(center: GeoPoint) {
    prefetchTilesAround(center)
}
