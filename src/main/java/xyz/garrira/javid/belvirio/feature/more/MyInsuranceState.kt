/*
 * Holds the loaded insurances and the saved slug, resolving the matching insurance on each read.
 */
package xyz.garrira.javid.belvirio.feature.more

import xyz.garrira.javid.belvirio.domain.model.business.Insurance

data class MyInsuranceState(
    val insurances: List<Insurance> = emptyList(),
    val mySlug: String? = null,
) {
    /**
     * Null whenever no loaded insurance has a slug equal to mySlug, as before the list arrives.
     */
    val mine: Insurance? get() = insurances.firstOrNull { it.slug == mySlug }
}
