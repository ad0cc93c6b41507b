package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto

/** Maps a lazy list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (TimeSlotDto) -> Any?,
    private val items: List<TimeSlotDto>,
) : (Int) -> Any? {
    /**
     * Indexes into the list captured at construction, not any later list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
