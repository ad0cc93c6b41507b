/*
 * Models the JSON reply to an OTP verification for kotlinx serialization.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only isRegistered is required; the other fields default to null when missing.
 */
@Serializable
data class OtpVerifyResponseDto(
    @SerialName("is_registered") val isRegistered: Boolean,
    val token: String? = null,
    val visitor: VisitorDto? = null,
    @SerialName("register_token") val registerToken: String? = null,
)
