/*
 * Renders one province of a lazy list as an arrowed row; clicking writes that province into the
 * shared openProvince state.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import xyz.garrira.javid.belvirio.core.location.IranProvince

class ProvinceItemContent(
    private val items: List<IranProvince>,
    private val openProvince: MutableState<IranProvince?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val province = items[index]
        // The province name fills the title slot; the action is remembered per province, so
        // recompositions reuse it.
        CityRow(
            title = province.name,
            drillDown = true,
            onClick = remember(province) { SelectProvinceAction(province, openProvince) },
        )
    }
}
