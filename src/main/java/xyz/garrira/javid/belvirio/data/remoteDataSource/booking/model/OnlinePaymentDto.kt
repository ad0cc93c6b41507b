package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of an online payment request.
 *
 *   payment_url — the payment URL
 *   track_id    — payment track identifier; empty when absent
 */
@Serializable
data class OnlinePaymentDto(
    @SerialName("payment_url") val paymentUrl: String,
    @SerialName("track_id") val trackId: String = ""
)
