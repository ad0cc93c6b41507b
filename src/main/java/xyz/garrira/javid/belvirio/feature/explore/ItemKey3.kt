/*
 * Calling it with index i returns key(items[i]), so keys follow the list order; out-of-range
 * indexes throw.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class ItemKey3(
    private val key: (Pair<IranCity, IranProvince>) -> Any,
    private val items: List<Pair<IranCity, IranProvince>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
