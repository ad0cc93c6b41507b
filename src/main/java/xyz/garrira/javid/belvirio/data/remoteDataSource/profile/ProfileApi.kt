package xyz.garrira.javid.belvirio.data.remoteDataSource.profile

import xyz.garrira.javid.belvirio.core.network.ApiResponse

/** Maximum length of the profile bio. */
const val BIO_MAX_LENGTH = 150

/**
 * Every call takes the token as an argument, and every one, including the updates and the avatar
 * deletion, returns the profile as MeDto.
 */
interface ProfileApi {
    /** The current user's profile. */
    suspend fun me(token: String): ApiResponse<MeDto>

    /** Updates the profile's full name and bio. */
    suspend fun update(token: String, fullName: String, bio: String): ApiResponse<MeDto>

    /** Uploads JPEG bytes as the profile's avatar. */
    suspend fun uploadAvatar(token: String, jpeg: ByteArray): ApiResponse<MeDto>

    /** Clears the profile's avatar. */
    suspend fun deleteAvatar(token: String): ApiResponse<MeDto>
}
