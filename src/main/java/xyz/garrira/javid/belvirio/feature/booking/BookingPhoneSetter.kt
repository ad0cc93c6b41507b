/*
 * Adapts BookingViewModel.setPhone into a String-taking function object that forwards each value.
 */
package xyz.garrira.javid.belvirio.feature.booking

private class BookingPhoneSetter(
    private val viewModel: BookingViewModel,
) : (String) -> Unit {
    override fun invoke(v: String) {
        viewModel.setPhone(v)
    }
}
