package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The open slots a business still has free on a day. */
@Serializable
data class AvailableSlotsDto(
    val slots: List<TimeSlotDto> = emptyList(),
    @SerialName("duration_minutes") val durationMinutes: Int = 0,
    val date: String = "",
    val closed: Boolean = false,
)
