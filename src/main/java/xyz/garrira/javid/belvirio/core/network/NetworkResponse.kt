package xyz.garrira.javid.belvirio.core.network

import kotlinx.serialization.Serializable

/** The envelope of every backend answer; a call succeeded when [status] is `"success"`. */
@Serializable
data class NetworkResponse<T>(
    val status: String,
    val data: T? = null,
    val message: String? = null,
    val code: Int? = null,
)
