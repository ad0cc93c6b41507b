/*
 * Maps a list index to a key by applying key to the city-province pair stored there.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class ItemKey(
    private val key: (Pair<IranCity, IranProvince>) -> Any,
    private val items: List<Pair<IranCity, IranProvince>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
