/*
 * Declares the version check, which takes an integer version code and returns an ApiResponse
 * carrying VersionInfo.
 */
package xyz.garrira.javid.belvirio.domain

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.domain.model.VersionInfo

interface UserRepository {
    suspend fun checkVersion(versionCode: Int): ApiResponse<VersionInfo>
}
