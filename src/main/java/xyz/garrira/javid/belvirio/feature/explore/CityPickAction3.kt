/*
 * A no-argument function object that, each time it is called, calls pickCity with the city and
 * province fixed at construction.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

internal class CityPickAction3(
    private val pickCity: (IranCity, IranProvince) -> Unit,
    private val city: IranCity,
    private val province: IranProvince,
) : () -> Unit {
    override fun invoke() = pickCity(city, province)
}
