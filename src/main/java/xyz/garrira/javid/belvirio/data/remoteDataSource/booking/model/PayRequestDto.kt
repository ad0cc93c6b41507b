/*
 * Serializable payload carrying a payment method and its reference.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields are required, and paymentReference is written as payment_reference.
 */
@Serializable
internal data class PayRequestDto(
    val method: String,
    @SerialName("payment_reference") val paymentReference: String,
)
