/*
 * Holds one bookable calendar day, with its start time in milliseconds and whether it is closed.
 */
package xyz.garrira.javid.belvirio.feature.booking

import kotlinx.datetime.LocalDate

data class BookingDay(
    val date: LocalDate,
    val startMillis: Long,
    val closed: Boolean,
)
