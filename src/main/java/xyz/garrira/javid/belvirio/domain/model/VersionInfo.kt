package xyz.garrira.javid.belvirio.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer to a version check: the newest and the oldest still supported version code,
 * whether updating is required, where to get the update and a text to show.
 */
@Serializable
data class VersionInfo(
    @SerialName("latest_version_code") val latestVersionCode: Int,
    @SerialName("min_version_code") val minVersionCode: Int,
    @SerialName("force_update") val forceUpdate: Boolean,
    @SerialName("update_url") val updateUrl: String? = null,
    val message: String? = null,
)
