/*
 * Renders one city row by index: shows city and province names and gives CityRow a remembered
 * action that reports the pair when clicked.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

class CityItemContent(
    private val items: List<Pair<IranCity, IranProvince>>,
    private val selectedCode: Int?,
    private val pickCity: (IranCity, IranProvince) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (city, province) = items[index]
        // Null selectedCode selects no row; code 5 highlights only city id 5. remember rebuilds
        // the action only when pickCity, city or province change.
        CityRow(
            title = city.name,
            subtitle = province.name,
            selected = selectedCode != null && city.id == selectedCode,
            onClick = remember(pickCity, city, province) { CityPickAction(pickCity, city, province) },
        )
    }
}
