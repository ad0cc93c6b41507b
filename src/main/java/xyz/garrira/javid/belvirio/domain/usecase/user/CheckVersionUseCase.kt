package xyz.garrira.javid.belvirio.domain.usecase.user

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.domain.UserRepository
import xyz.garrira.javid.belvirio.domain.model.VersionInfo

/** The version check made at start. */
class CheckVersionUseCase(private val userRepository: UserRepository) {

    /** Asks the server about [versionCode], this build's own by default. */
    suspend operator fun invoke(versionCode: Int = AppInfo.versionCode): ApiResponse<VersionInfo> =
        userRepository.checkVersion(versionCode)
}
