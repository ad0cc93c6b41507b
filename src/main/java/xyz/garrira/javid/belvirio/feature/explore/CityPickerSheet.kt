/*
 * Lets the user choose a search area: the whole country, a recent city, a search hit or a city
 * inside a province. `CityPickerSheet` holds three pieces of state: provinces loaded once, the
 * search query, and the opened province. The body of its one `LazyColumn` switches between search
 * results, a province's cities and the top-level browse list based on that state. Choices leave
 * only through `onPick`, as a `SearchArea.City` built by `toArea` or as `SearchArea.Anywhere`, and
 * the sheet never closes itself. `CityRow` and `SheetSearchField` are the shared row and input
 * pieces.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Check
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search

import xyz.garrira.javid.belvirio.core.location.IranCities
import xyz.garrira.javid.belvirio.core.location.IranCity
import xyz.garrira.javid.belvirio.core.location.IranProvince
import xyz.garrira.javid.belvirio.core.prefs.ALL_IRAN
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CityPickerSheet(
    selectedCode: Int?,
    recentCodes: List<Int>,
    onDismiss: () -> Unit,
    onPick: (SearchArea) -> Unit,
) {
    // Starts empty and is filled after the first composition. Until then, search and recent lists
    // show nothing and the top-level view shows only the section titles and the whole-country row.
    var provinces by remember { mutableStateOf(emptyList<IranProvince>()) }
    // A `Unit` key runs this once per entry into composition, so the province list is loaded one
    // time while the sheet stays shown.
    LaunchedEffect(Unit) {
        provinces = IranCities.provinces()
    }
    var query by remember { mutableStateOf("") }
    // Null means the top-level view. Tapping a province row sets it and the back button clears it.
    var selectedProvince by remember { mutableStateOf<IranProvince?>(null) }
    val listState = rememberLazyListState()
    // Keyed on the opened province, so each drill-in gets a new scroll position at the top.
    // `listState` keeps the top-level position, so going back returns to where the user had
    // scrolled.
    val provinceListState = remember(selectedProvince) { LazyListState() }
    // Remembered per `onPick` so rows get the same lambda across recompositions. The province
    // argument is ignored and only the city is converted by `toArea`.
    val onCityPick: (IranCity, IranProvince) -> Unit = remember(onPick) {
        { city, _ -> onPick(city.toArea()) }
    }
    // Maps each city id to the city and its province.
    val citiesById = remember(provinces) {
        // If two provinces listed the same city id, `toMap` would keep the later pair.
        provinces
            .flatMap { p -> p.cities.map { c -> c.id to (c to p) } }
            .toMap()
    }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The column takes 92% of the available height, and the list's `weight(1f)` fills whatever
        // the header and search field leave.
        Column(Modifier.fillMaxHeight(0.92f).navigationBarsPadding()) {
            Row(
                modifier = Modifier
                    .padding(horizontal = Space.page, vertical = Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-blank query overrides the opened province, so searching inside a province
                // still searches every province. This condition is repeated for the title and for
                // the list state and must stay the same in all three places.
                if (selectedProvince != null && query.isBlank()) {
                    IconButton(onClick = { selectedProvince = null }) {
                        Icon(Lucide.ChevronRight, contentDescription = null)
                    }
                }
                Text(
                    text = if (selectedProvince != null && query.isBlank()) {
                        // The null check in the condition just above makes the `!!` hold here.
                        selectedProvince!!.name
                    } else {
                        "انتخاب شهر"
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            SheetSearchField(
                query = query,
                onQueryChange = { query = it },
                modifier = Modifier.padding(horizontal = Space.page, vertical = Space.sm),
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = if (selectedProvince != null && query.isBlank()) {
                    provinceListState
                } else {
                    listState
                },
            ) {
                // Search mode needs a non-empty trimmed query. A query of only spaces, such as "
                // ", trims to "" and falls through to the browse views, consistent with the
                // `isBlank` checks above.
                val trimmed = query.trim()
                if (trimmed.isNotEmpty()) {
                    // Case-sensitive substring match on city names. Results keep province order
                    // and then city order, and no match gives an empty list with no rows.
                    val results = provinces.flatMap { p ->
                        p.cities.filter { it.name.contains(trimmed) }.map { it to p }
                    }
                    // Prefixes keep keys distinct between row kinds that share one list, such as a
                    // province id equal to a city id. City ids must still be unique among
                    // themselves, since a lazy list rejects duplicate keys.
                    items(results, key = { "s-${it.first.id}" }) { (city, prov) ->
                        CityRow(
                            title = city.name,
                            subtitle = prov.name,
                            selected = selectedCode == city.id,
                            onClick = { onCityPick(city, prov) },
                        )
                    }
                } else if (selectedProvince != null) {
                    val prov = selectedProvince!!
                    val cities = prov.cities
                    items(cities, key = { "c-${it.id}" }) { city ->
                        CityRow(
                            title = city.name,
                            selected = selectedCode == city.id,
                            onClick = { onCityPick(city, prov) },
                        )
                    }
                } else {
                    // Drops the whole-country code and any code not in the map, which includes
                    // every code before provinces load. The order of `recentCodes` is kept.
                    val recent = recentCodes.mapNotNull { code ->
                        if (code == ALL_IRAN) null else citiesById[code]
                    }
                    if (recent.isNotEmpty()) {
                        // The recent-section header appears only when at least one recent code
                        // resolved to a city.
                        item(key = "recent-title") { SheetSection("اخیراً استفاده شده") }
                        items(recent, key = { "r-${it.first.id}" }) { (city, prov) ->
                            CityRow(
                                title = city.name,
                                subtitle = prov.name,
                                selected = selectedCode == city.id,
                                onClick = { onCityPick(city, prov) },
                            )
                        }
                    }
                    item(key = "all-title") { SheetSection("همه ایران") }
                    // Always present in the top-level view. It sends `Anywhere` rather than a
                    // city, and it is marked selected when `selectedCode` equals `ALL_IRAN`.
                    item(key = "all-iran") {
                        CityRow(
                            title = "کل ایران",
                            selected = selectedCode == ALL_IRAN,
                            onClick = { onPick(SearchArea.Anywhere) },
                        )
                    }
                    // Province rows never call `onPick`. They only open the province, and they are
                    // never shown as selected.
                    items(provinces, key = { "p-${it.id}" }) { province ->
                        CityRow(
                            title = province.name,
                            drillDown = true,
                            onClick = { selectedProvince = province },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Copies the city's id, name, coordinates and radius into the area the caller receives.
 */
fun IranCity.toArea(): SearchArea.City = SearchArea.City(id, name, lat, lng, radiusKm)

@Composable
private fun SheetSection(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = Space.page, top = Space.lg, end = Space.page, bottom = Space.xs),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun CityRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    drillDown: Boolean = false,
    onClick: () -> Unit,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = Space.page, vertical = Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
                // Left out for province drill-in rows, where every city shares the same province.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            when {
                selected -> Icon(Lucide.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                drillDown -> Icon(Lucide.ChevronLeft, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Hairline(Modifier.padding(horizontal = Space.page))
    }
}

@Composable
fun SheetSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "جستجو در شهرهای ایران",
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, Radius.md)
            .padding(horizontal = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lucide.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(Space.sm))
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder sits under the text field in the same `Box`. It is shown only for an
            // empty query, so a single space hides it.
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Single-line input, so pressing enter adds no line breaks to the query.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
