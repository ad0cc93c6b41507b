package xyz.garrira.javid.belvirio.domain.model.business

/** An insurance a business may accept; [insuranceType] is "BASIC" or "SUPPLEMENTARY". */
data class Insurance(
    val id: Long,
    val name: String,
    val slug: String,
    val insuranceType: String,
    val logo: String?,
)
