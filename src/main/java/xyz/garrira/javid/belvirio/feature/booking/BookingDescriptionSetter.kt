/*
 * Adapts BookingViewModel.setDescription into a String-taking function object that forwards every
 * value unchanged.
 */
package xyz.garrira.javid.belvirio.feature.booking

private class BookingDescriptionSetter(
    private val viewModel: BookingViewModel,
) : (String) -> Unit {
    override fun invoke(v: String) {
        viewModel.setDescription(v)
    }
}
