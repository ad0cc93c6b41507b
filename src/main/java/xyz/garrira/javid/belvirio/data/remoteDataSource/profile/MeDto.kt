/*
 * Models a profile decoded from JSON, with snake_case keys mapped onto camelCase properties.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults below: zero, empty text or a null avatar.
 */
@Serializable
data class MeDto(
    val id: Long = 0,
    @SerialName("full_name") val fullName: String = "",
    @SerialName("phone_number") val phoneNumber: String = "",
    val avatar: String? = null,
    val bio: String = "",
)
