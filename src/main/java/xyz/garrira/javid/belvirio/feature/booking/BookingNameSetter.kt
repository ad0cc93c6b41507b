/*
 * Adapts BookingViewModel.setName into a String-taking function object that forwards each value.
 */
package xyz.garrira.javid.belvirio.feature.booking

private class BookingNameSetter(
    private val viewModel: BookingViewModel,
) : (String) -> Unit {
    override fun invoke(v: String) {
        viewModel.setName(v)
    }
}
