/*
 * Registration response holding a token and a visitor, which becomes null when the field is
 * absent.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponseDto(
    val token: String,
    val visitor: VisitorDto? = null
)
