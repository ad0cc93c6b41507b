/*
 * Turns a key function that takes an index and an item into one that takes only an index.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

private class AppointmentKeyFunction(
    private val key: (index: Int, item: ClientAppointmentDto) -> Any,
    private val items: List<ClientAppointmentDto>,
) : (Int) -> Any {
    /**
     * For index 2 this returns key(2, items[2]).
     */
    override operator fun invoke(index: Int): Any =
        key(index, items[index])
}
