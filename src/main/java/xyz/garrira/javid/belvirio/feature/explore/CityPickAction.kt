/*
 * Binds one city and its province to a callback, so a click handler can forward both without a
 * capturing lambda.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

internal class CityPickAction(
    private val pickCity: (IranCity, IranProvince) -> Unit,
    private val city: IranCity,
    private val province: IranProvince,
) : () -> Unit {
    override fun invoke() = pickCity(city, province)
}
