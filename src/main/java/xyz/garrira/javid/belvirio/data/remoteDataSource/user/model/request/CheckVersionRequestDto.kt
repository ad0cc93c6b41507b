/*
 * Serializable request body pairing an integer version code with an app label defaulting to
 * "CLIENT".
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.user.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, the default "CLIENT" is sent only if the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class CheckVersionRequestDto(
    @SerialName("version_code")
    val versionCode: Int,
    @SerialName("app")
    val app: String = "CLIENT"
)
