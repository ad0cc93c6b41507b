/*
 * Lists the app's navigation destinations as one sealed, serializable hierarchy. Destinations
 * without arguments are objects, and those with arguments are data classes whose fields hold typed
 * values.
 */
package xyz.garrira.javid.belvirio.core.navigation

import kotlinx.serialization.Serializable

sealed class AppScreens {
    @Serializable
    object Explore : AppScreens()

    @Serializable
    object Saved : AppScreens()

    @Serializable
    object Following : AppScreens()

    @Serializable
    object MyAppointments : AppScreens()

    @Serializable
    data class Login(val bookBusinessId: Long = 0L, val date: String = "", val slotAt: Long = 0L) : AppScreens()

    @Serializable
    object More : AppScreens()

    @Serializable
    data class ClientBusinessDetail(val businessId: Long, val rate: Int = 0) : AppScreens()

    /**
     * Only businessId is required; the other fields fall back to zero or an empty string when
     * omitted.
     */
    @Serializable
    data class Booking(
        val businessId: Long,
        val resumeAppointmentId: Long = 0L,
        val date: String = "",
        val slotAt: Long = 0L,
    ) : AppScreens()

    @Serializable
    data class AppointmentDetail(val appointmentId: Long) : AppScreens()

    @Serializable
    data class BusinessMap(val businessId: Long) : AppScreens()

    @Serializable
    object AboutUs : AppScreens()
}
