package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince

// The row for one city of a province in the picker, checked when its id is the selected code.
@Composable
internal fun LazyItemScope.CityPickerItem(
    items: List<IranCity>,
    index: Int,
    selectedCode: Int?,
    pickCity: (IranCity, IranProvince) -> Unit,
    province: IranProvince,
) {
    // An index outside items throws here, before the row is drawn.
    val city = items[index]
    // With no selected code, no city row is shown as checked.
    val checked = selectedCode != null && city.id == selectedCode
    CityRow(city.name, selected = checked) { pickCity(city, province) }
}
