/*
 * Maps an index into the province list to contentType's result for that province, which may be
 * null.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranProvince

class ProvinceItemContentType(
    private val contentType: (IranProvince) -> Any?,
    private val items: List<IranProvince>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
