/*
 * Wraps the view model's recent-search clearing as a no-argument callback.
 */
package xyz.garrira.javid.belvirio.feature.explore

private class ClearRecentSearchesAction(private val viewModel: ExploreViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearRecentSearches()
}
