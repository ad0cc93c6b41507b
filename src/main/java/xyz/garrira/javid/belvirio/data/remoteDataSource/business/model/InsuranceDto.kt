package xyz.garrira.javid.belvirio.data.remoteDataSource.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id, name and slug have no defaults; decoding fails when any is missing.
 */
@Serializable
data class InsuranceDto(
    val id: Long,
    val name: String,
    val slug: String,
    /* Defaults to `SUPPLEMENTARY` when absent. */
    @SerialName("insurance_type") val insuranceType: String = "SUPPLEMENTARY",
    /** Null if there is no logo. */
    val logo: String? = null,
)
