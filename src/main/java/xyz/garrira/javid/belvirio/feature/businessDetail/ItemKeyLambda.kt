package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto

/** Maps a lazy list index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (TimeSlotDto) -> Any,
    private val items: List<TimeSlotDto>,
) : (Int) -> Any {
    /**
     * An index outside items throws. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
