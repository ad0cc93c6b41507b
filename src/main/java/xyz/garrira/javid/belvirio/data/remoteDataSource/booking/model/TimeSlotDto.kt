package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/**
 * One slot of a day: its start as "HH:mm" in [time] and as epoch milliseconds in [timestamp], and
 * whether it can still be booked.
 */
@Serializable
data class TimeSlotDto(
    val time: String,
    val timestamp: Long,
    val available: Boolean,
)
