/*
 * Adapts BookingViewModel.selectDay into an Int-taking function object, passing each index
 * straight through.
 */
package xyz.garrira.javid.belvirio.feature.booking

private class BookingDaySelector(
    private val viewModel: BookingViewModel,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        viewModel.selectDay(idx)
    }
}
