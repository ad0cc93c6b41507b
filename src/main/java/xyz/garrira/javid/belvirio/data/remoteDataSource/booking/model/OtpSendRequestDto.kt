package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/** Request body for sending an OTP. */
@Serializable
data class OtpSendRequestDto(val phone: String)
