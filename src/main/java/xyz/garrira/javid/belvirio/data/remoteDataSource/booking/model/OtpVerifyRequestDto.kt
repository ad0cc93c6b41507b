package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/** Request body for verifying an OTP. */
@Serializable
data class OtpVerifyRequestDto(val phone: String, val code: String)
