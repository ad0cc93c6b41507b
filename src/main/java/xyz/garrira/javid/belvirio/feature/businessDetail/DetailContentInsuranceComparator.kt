/*
 * Sorts insurances by whether their type is not "BASIC"; false sorts first, so all non-basic types
 * tie.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.domain.model.business.Insurance

// Orders "BASIC" insurances before all others.
class DetailContentInsuranceComparator : Comparator<Insurance> {
    override fun compare(
        o1: Insurance,
        o2: Insurance,
    ) = compareValues(o1.insuranceType != "BASIC", o2.insuranceType != "BASIC")
}
