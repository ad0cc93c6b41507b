/*
 * Adapts a per-item key function to index-based lookup; an index outside items throws
 * IndexOutOfBoundsException.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class ItemKey2(
    private val key: (Pair<IranCity, IranProvince>) -> Any,
    private val items: List<Pair<IranCity, IranProvince>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
