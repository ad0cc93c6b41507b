/*
 * Serializable follow response whose snake_case JSON keys is_following and followers_count map
 * onto camelCase properties, while id keeps its name.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FollowResponseDto(
    val id: Long,
    @SerialName("is_following")
    val isFollowing: Boolean,
    @SerialName("followers_count")
    val followersCount: Int,
)
