package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.domain.model.business.Insurance
import xyz.garrira.javid.belvirio.feature.discovery.CategoryGroup

/**
 * isLoading starts true, so the first render shows the first-page load before any results exist.
 */
data class ExploreState(
    val area: SearchArea = SearchArea.Anywhere,
    val radiusKm: Double = 10.0,
    val locationStatus: LocationStatus = LocationStatus.Idle,
    val query: String = "",
    val category: CategoryGroup = CategoryGroup.ALL,
    val insuranceSlug: String? = null,
    /** The signed-in user's own insurance slug. */
    val myInsuranceSlug: String? = null,
    /** True when the user deliberately chose "no insurance". */
    val insuranceOptedOut: Boolean = false,
    val onlyOnline: Boolean = false,
    val sort: SortMode = SortMode.RECOMMENDED,
    val insurances: List<Insurance> = emptyList(),
    /** Top results, kept apart from the paged [results]. */
    val featured: List<Business> = emptyList(),
    val results: List<Business> = emptyList(),
    val totalCount: Int = 0,
    val nextPage: Int? = null,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    /**
     * A quiet refresh is in progress while the current results stay on screen. Distinct from
     * [isLoading], which is the first-page load.
     */
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    /** Ids of the saved businesses. */
    val savedIds: Set<Long> = emptySet(),
    /** Recent search queries. */
    val recentSearches: List<String> = emptyList(),
    /** Recent city codes. */
    val recentCityCodes: List<Int> = emptyList(),
    /** Whether the user still has to pick a city. */
    val needsCityPick: Boolean = false,
) {
    /**
     * Depends only on the area, not on locationStatus.
     */
    val hasLocation: Boolean get() = area !is SearchArea.Anywhere

    /**
     * Null when no slug is chosen or the slug isn't in the loaded list, for example before
     * insurances arrive.
     */
    val selectedInsurance: Insurance? get() = insurances.firstOrNull { it.slug == insuranceSlug }

    /**
     * Applies the user's own insurance when no insurance is chosen yet, the user hasn't opted
     * out, and a specific category that supports insurance is selected.
     */
    internal fun withMyInsurance(): ExploreState {
        // Opting out beats the user's own slug, and the ALL group never auto-applies even if it
        // supports insurance.
        val autoApply = insuranceSlug == null && !insuranceOptedOut &&
            myInsuranceSlug != null && category != CategoryGroup.ALL && category.supportsInsurance
        // An insurance already chosen is never replaced, so calling this again changes nothing.
        return if (autoApply) copy(insuranceSlug = myInsuranceSlug) else this
    }

    /** True when any filter beyond the geography is active. */
    val hasActiveFilters: Boolean
        get() = query.isNotBlank() || category != CategoryGroup.ALL || insuranceSlug != null || onlyOnline
}
