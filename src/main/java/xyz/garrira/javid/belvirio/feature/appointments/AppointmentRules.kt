package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * Any status not listed here, including unknown ones, counts as UPCOMING.
 */
fun tabOf(status: String): AppointmentTab = when (status) {
    "COMPLETED" -> AppointmentTab.PAST
    "CANCELLED", "NO_SHOW" -> AppointmentTab.CANCELLED
    else -> AppointmentTab.UPCOMING
}

fun showsCountdown(status: String): Boolean = status == "WAITING" || status == "CONFIRMED"

/**
 * Countdown label to the appointment moment; "زمان نوبت فرا رسیده" when <= now.
 * The current time is passed in.
 */
fun timeLeftLabel(nowMillis: Long, atMillis: Long): String {
    // Integer division truncates: 1590 minutes gives 26 hours, so 1 day and 2 hours. Anything
    // under one minute away counts as arrived.
    val diffMinutes = (atMillis - nowMillis) / 60_000
    if (diffMinutes <= 0) return "زمان نوبت فرا رسیده"
    val totalHours = diffMinutes / 60
    val days = totalHours / 24
    return when {
        days > 0 -> "${days.toInt().toPersianDigits()} روز و ${(totalHours % 24).toInt().toPersianDigits()} ساعت مانده"
        else -> "${totalHours.toInt().toPersianDigits()} ساعت و ${(diffMinutes % 60).toInt().toPersianDigits()} دقیقه مانده"
    }
}

/**
 * Requires the appointment to be strictly later than nowMillis.
 */
fun ClientAppointmentDto.canCancelAt(nowMillis: Long): Boolean =
    status in CANCELLABLE_STATUSES && appointmentDate > nowMillis

/** Label for a deposit payment method ("CARD"/"GATEWAY"); null otherwise. */
fun depositMethodLabel(method: String?): String? = when (method) {
    "CARD" -> "کارت به کارت"
    "GATEWAY" -> "درگاه آنلاین"
    else -> null
}
