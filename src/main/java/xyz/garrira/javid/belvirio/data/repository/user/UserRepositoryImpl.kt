/*
 * Wraps the version code in a CheckVersionRequestDto, sends it through UserApiService, and returns
 * that service's ApiResponse unchanged.
 */
package xyz.garrira.javid.belvirio.data.repository.user

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.remoteDataSource.user.UserApiService
import xyz.garrira.javid.belvirio.data.remoteDataSource.user.model.request.CheckVersionRequestDto
import xyz.garrira.javid.belvirio.domain.UserRepository
import xyz.garrira.javid.belvirio.domain.model.VersionInfo

class UserRepositoryImpl(
    private val userApiService: UserApiService
) : UserRepository {

    /**
     * There is no caching or state, so each call makes a fresh request.
     */
    override suspend fun checkVersion(versionCode: Int): ApiResponse<VersionInfo> {
        return userApiService.checkVersion(
            CheckVersionRequestDto(versionCode = versionCode)
        )
    }
}
