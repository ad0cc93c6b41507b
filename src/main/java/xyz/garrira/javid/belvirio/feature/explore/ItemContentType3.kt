/*
 * Index-based content type lookup: returns contentType(items[index]) for the city-province pair
 * there, null allowed; invalid indexes throw.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class ItemContentType3(
    private val contentType: (Pair<IranCity, IranProvince>) -> Any?,
    private val items: List<Pair<IranCity, IranProvince>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
