package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response to sending an OTP: `{ expires_in }`. */
@Serializable
data class OtpSendResponseDto(
    @SerialName("expires_in")
    val expiresIn: Int = 120,
)
