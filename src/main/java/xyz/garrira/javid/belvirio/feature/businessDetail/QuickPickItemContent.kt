/*
 * Draws the slot at a lazy list index as a TimePill. It is marked selected when it equals
 * state.selectedSlot, and taps go to onSelectSlot.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto

/** Renders one time slot of the quick-pick list as a selectable pill. */
class QuickPickItemContent(
    private val items: List<TimeSlotDto>,
    private val state: ClientBusinessDetailState,
    private val onSelectSlot: (TimeSlotDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be sized from these same items.
        val slot = items[index]
        TimePill(slot, slot == state.selectedSlot, { onSelectSlot(slot) })
    }
}
