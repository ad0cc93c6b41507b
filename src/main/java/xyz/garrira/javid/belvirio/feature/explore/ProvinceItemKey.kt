/*
 * Maps an index into the province list to key applied to that province.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranProvince

class ProvinceItemKey(
    private val key: (IranProvince) -> Any,
    private val items: List<IranProvince>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
