/*
 * Adapts BookingViewModel.setCode into a String-taking function object that forwards each value
 * unchanged.
 */
package xyz.garrira.javid.belvirio.feature.booking

private class BookingCodeSetter(
    private val viewModel: BookingViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.setCode(code)
    }
}
