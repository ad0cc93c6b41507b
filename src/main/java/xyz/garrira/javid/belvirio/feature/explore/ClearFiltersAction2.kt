package xyz.garrira.javid.belvirio.feature.explore

/**
 * Each call goes to viewModel.clearFilters and takes no argument.
 */
private class ClearFiltersAction2(private val viewModel: ExploreViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearFilters()
}
