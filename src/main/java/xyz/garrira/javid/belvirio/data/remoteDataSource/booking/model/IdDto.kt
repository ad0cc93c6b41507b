package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/**
 * Response body that carries a single integer ID: `{"id": N}`.
 */
@Serializable
data class IdDto(val id: Long)
