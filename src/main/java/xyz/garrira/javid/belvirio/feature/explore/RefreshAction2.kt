package xyz.garrira.javid.belvirio.feature.explore

/**
 * Each call goes to viewModel.refresh and takes no argument.
 */
private class RefreshAction2(private val viewModel: ExploreViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
