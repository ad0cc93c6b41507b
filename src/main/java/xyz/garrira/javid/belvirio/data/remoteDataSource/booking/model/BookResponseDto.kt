package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of a booking request.
 *
 *   id                — the booking id, a plain number
 *   requires_payment  — whether the booking has to be paid; false when absent
 */
@Serializable
data class BookResponseDto(
    val id: Long,
    @SerialName("requires_payment") val requiresPayment: Boolean = false
)
