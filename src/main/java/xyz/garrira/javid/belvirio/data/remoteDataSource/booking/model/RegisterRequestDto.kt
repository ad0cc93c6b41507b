/*
 * Serializable registration request body carrying phone, name and a token, whose serialized key is
 * register_token rather than the property name.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequestDto(
    val phone: String,
    @SerialName("register_token")
    val registerToken: String,
    val name: String
)
