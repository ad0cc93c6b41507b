/*
 * Composable item content for a lazy city list: the index selects a city-province pair whose row
 * shows both names and calls pickCity on click.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class CityItemContent2(
    private val items: List<Pair<IranCity, IranProvince>>,
    private val selectedCode: Int?,
    private val pickCity: (IranCity, IranProvince) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (city, province) = items[index]
        // Selected only if selectedCode is non-null and equals city.id. Remembering on all three
        // inputs keeps one action instance across recompositions.
        CityRow(
            title = city.name,
            subtitle = province.name,
            selected = selectedCode != null && city.id == selectedCode,
            onClick = remember(pickCity, city, province) { CityPickAction3(pickCity, city, province) },
        )
    }
}
