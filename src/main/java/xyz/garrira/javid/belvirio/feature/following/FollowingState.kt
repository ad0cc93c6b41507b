/*
 * Immutable screen snapshot that starts out loading, with no rows and no error.
 */
package xyz.garrira.javid.belvirio.feature.following

import xyz.garrira.javid.belvirio.domain.model.business.Business

data class FollowingState(
    val isLoading: Boolean = true,
    val businesses: List<Business> = emptyList(),
    val error: String? = null,
)
