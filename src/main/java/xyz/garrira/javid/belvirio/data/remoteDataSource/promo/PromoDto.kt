/*
 * Holds one promo decoded from JSON; snake_case keys map to these fields, and absent optional keys
 * take defaults.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.promo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PromoDto(
    val id: Long,
    val text: String,
    @SerialName("action_label") val actionLabel: String = "",
    @SerialName("business_id") val businessId: Long? = null,
    @SerialName("link_url") val linkUrl: String = "",
)
