/*
 * Wraps the view model's refresh as a no-argument callback.
 */
package xyz.garrira.javid.belvirio.feature.appointments

internal class RefreshAppointmentsAction(private val viewModel: MyAppointmentsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
