/*
 * Calling it with an index fetches that city-province pair from items and returns contentType's
 * result, which may be null.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class ItemContentType2(
    private val contentType: (Pair<IranCity, IranProvince>) -> Any?,
    private val items: List<Pair<IranCity, IranProvince>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
