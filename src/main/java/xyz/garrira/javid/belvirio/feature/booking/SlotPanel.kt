package xyz.garrira.javid.belvirio.feature.booking

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto

/**
 * Snapshot of one day's slot area; kind decides which state is shown.
 */
internal data class SlotPanel(
    val kind: Kind,
    val day: Int,
    val slots: List<TimeSlotDto>,
) {
    // Mutually exclusive states the slot area can be in.
    enum class Kind { LOADING, CLOSED, FULL, SLOTS }
}
