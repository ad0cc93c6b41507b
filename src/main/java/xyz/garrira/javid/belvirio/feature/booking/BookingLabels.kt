package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import kotlinx.datetime.isoDayNumber

/** The twelve Jalali month names, Farvardin first. */
val jalaliMonths = listOf(
    "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
    "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
)

/** Weekday names, Monday first, as isoDayNumber - 1 indexes them. */
private val weekdayNames = listOf("دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه")

/** Top line of a day cell: the strip starts today, so cell 0 is today and cell 1 tomorrow. */
fun weekdayLabel(day: BookingDay, index: Int): String = when (index) {
    0 -> "امروز"
    1 -> "فردا"
    else -> weekdayNames[day.date.dayOfWeek.isoDayNumber - 1]
}

/** Spoken form of a step dot: its number and name, then whether it is done, current or ahead. */
fun stepDotSemantics(index: Int, label: String, done: Boolean, active: Boolean, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "مرحله ${index + 1}: $label"
    receiver.stateDescription = when {
        done -> "انجام شد"
        active -> "مرحله فعلی"
        else -> "مانده"
    }
}
