/*
 * Adapts BookingViewModel.selectSlot into a function object that takes a TimeSlotDto and passes
 * each chosen slot on unchanged.
 */
package xyz.garrira.javid.belvirio.feature.booking

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto

private class BookingSlotSelector(
    private val viewModel: BookingViewModel,
) : (TimeSlotDto) -> Unit {
    override fun invoke(slot: TimeSlotDto) {
        viewModel.selectSlot(slot)
    }
}
