package xyz.garrira.javid.belvirio.core.network

import kotlinx.serialization.Serializable

/** One page of a list; [next] is the number of the next page, null on the last one. */
@Serializable
data class PaginatedResponseDto<T>(
    val count: Int = 0,
    val next: Int? = null,
    val results: List<T> = emptyList(),
)
