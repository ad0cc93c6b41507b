package xyz.garrira.javid.belvirio.data.remoteDataSource.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Profile update request body. */
@Serializable
internal data class UpdateMeDto(
    @SerialName("full_name") val fullName: String,
    @SerialName("bio") val bio: String,
)
