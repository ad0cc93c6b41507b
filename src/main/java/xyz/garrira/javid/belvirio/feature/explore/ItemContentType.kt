/*
 * Converts a per-item content-type function into an index-based one; it may return null, and
 * out-of-range indexes throw.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class ItemContentType(
    private val contentType: (Pair<IranCity, IranProvince>) -> Any?,
    private val items: List<Pair<IranCity, IranProvince>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
