/*
 * Serializable certificate where only id is required; a missing image or title decodes as an empty
 * string and a missing order as 0.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.Serializable

@Serializable
data class CertificateDto(
    val id: Long,
    val image: String = "",
    val thumbnail: String? = null,
    val title: String = "",
    val issuer: String? = null,
    val year: Int? = null,
    val order: Int = 0,
)
