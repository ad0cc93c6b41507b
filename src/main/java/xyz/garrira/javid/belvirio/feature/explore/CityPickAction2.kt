/*
 * Holds a city, its province and a pick callback; invoking it passes the stored pair to that
 * callback unchanged.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

internal class CityPickAction2(
    private val pickCity: (IranCity, IranProvince) -> Unit,
    private val city: IranCity,
    private val province: IranProvince,
) : () -> Unit {
    override fun invoke() = pickCity(city, province)
}
