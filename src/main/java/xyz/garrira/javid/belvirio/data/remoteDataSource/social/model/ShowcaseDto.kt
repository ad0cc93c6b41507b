package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.Serializable

/**
 * Data Transfer Object for a showcase of portfolio items and certificates.
 */
@Serializable
data class ShowcaseDto(
    val portfolio: List<PortfolioItemDto> = emptyList(),
    val certificates: List<CertificateDto> = emptyList(),
)
