/*
 * Screen state that starts out loading, with no businesses yet.
 */
package xyz.garrira.javid.belvirio.feature.saved

import xyz.garrira.javid.belvirio.domain.model.business.Business

data class SavedState(
    val isLoading: Boolean = true,
    val businesses: List<Business> = emptyList(),
)
