/*
 * Gives a lazy list a content-type lookup that returns null for every appointment index.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

private class AppointmentContentTypeFunction(private val items: List<ClientAppointmentDto>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Reading the item still throws when index is out of range.
        items[index]
        return null
    }
}
