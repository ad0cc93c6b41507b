package xyz.garrira.javid.belvirio.data.remoteDataSource.device

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Removes this install's registration. */
@Serializable
data class UnregisterDeviceRequestDto(
    @SerialName("device_id") val deviceId: String,
)
