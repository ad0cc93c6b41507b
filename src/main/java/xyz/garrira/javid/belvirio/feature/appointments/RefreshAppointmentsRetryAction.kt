/*
 * Wraps the view model's refresh as a no-argument retry callback.
 */
package xyz.garrira.javid.belvirio.feature.appointments

internal class RefreshAppointmentsRetryAction(private val viewModel: MyAppointmentsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
