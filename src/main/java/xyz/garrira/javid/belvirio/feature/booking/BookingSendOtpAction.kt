/*
 * Adapts BookingViewModel.sendOtp into a no-argument function object that triggers it on every
 * call.
 */
package xyz.garrira.javid.belvirio.feature.booking

private class BookingSendOtpAction(
    private val viewModel: BookingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendOtp()
    }
}
