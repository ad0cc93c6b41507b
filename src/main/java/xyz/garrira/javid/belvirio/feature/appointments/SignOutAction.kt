/*
 * Wraps the view model's signOut as a no-argument callback.
 */
package xyz.garrira.javid.belvirio.feature.appointments

internal class SignOutAction(private val viewModel: MyAppointmentsViewModel) : () -> Unit {
    override fun invoke() = viewModel.signOut()
}
