package xyz.garrira.javid.belvirio.data.remoteDataSource.device

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registers this install for the signed-in visitor: its device id, the platform ("ANDROID"), the
 * push token (null while no push provider is in the app) and the app's version code.
 */
@Serializable
data class RegisterDeviceRequestDto(
    @SerialName("device_id") val deviceId: String,
    val platform: String,
    @SerialName("push_token") val pushToken: String?,
    @SerialName("app_version") val appVersion: Int?,
)
