package xyz.garrira.javid.belvirio.feature.explore

/**
 * The id given to each call is passed unchanged to viewModel.toggleSaved.
 */
private class ToggleSavedAction2(private val viewModel: ExploreViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.toggleSaved(id)
}
