package xyz.garrira.javid.belvirio.feature.booking

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

import xyz.garrira.javid.belvirio.domain.model.business.Business

/** Seven calendar days: today + six. */
internal const val BOOKING_DAYS_AHEAD = 7

/**
 * Day strip starting at [start], each day's start taken in the system default time zone.
 * A day whose weekday is among the business's closedWeekdays is marked closed.
 */
internal fun bookingDays(
    business: Business,
    start: LocalDate
): List<BookingDay> {
    // The zone is read once, so all seven day starts share one zone.
    val zone = TimeZone.currentSystemDefault()
    // Offsets run 0..6, so start itself is included: a Friday start gives Friday through Thursday.
    return (0 until BOOKING_DAYS_AHEAD).map { offset ->
        val date = start.plus(DatePeriod(days = offset))
        // isoDayNumber runs 1 (Monday) to 7 (Sunday); subtracting one matches closedWeekdays'
        // 0-based indices, so Sunday 7 becomes 6.
        val isoWeekday = date.dayOfWeek.isoDayNumber - 1 // 0 = Monday .. 6 = Sunday
        BookingDay(
            date = date,
            epochMillis = date.atStartOfDayIn(zone).toEpochMilliseconds(),
            closed = isoWeekday in business.closedWeekdays
        )
    }
}

/**
 * Persian and Arabic-Indic digits -> ASCII digits; all other characters are kept as they are.
 */
internal fun String.normalizeDigits(): String =
    map { char ->
        when (char.code) {
            in 0x06F0..0x06F9 -> (char.code - 0x06F0 + '0'.code).toChar() // Persian ۰-۹
            in 0x0660..0x0669 -> (char.code - 0x0660 + '0'.code).toChar() // Arabic-Indic ٠-٩
            else -> char
        }
    }.joinToString("")
