/*
 * Click action that marks one province as open in shared Compose state.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.runtime.MutableState

import xyz.garrira.javid.belvirio.core.location.IranProvince

internal class SelectProvinceAction(
    private val province: IranProvince,
    private val openProvince: MutableState<IranProvince?>,
) : () -> Unit {
    override fun invoke() {
        // Composables reading openProvince recompose after this write.
        openProvince.value = province
    }
}
