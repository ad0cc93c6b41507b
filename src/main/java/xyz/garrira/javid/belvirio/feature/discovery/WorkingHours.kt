@file:JvmName("OpenStatusKt")

package xyz.garrira.javid.belvirio.feature.discovery

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import xyz.garrira.javid.belvirio.domain.model.business.Business

private const val CLOSING_SOON_MINUTES = 60

/** Persian weekday names indexed by `DayOfWeek` (kotlinx `MONDAY = 0`). */
val WEEKDAY_NAMES = listOf("دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه")

/** Iranian week order (Saturday first) as `DayOfWeek` ordinals, Monday(0) … Sunday(6). */
val IRANIAN_WEEK_ORDER = listOf(5, 6, 0, 1, 2, 3, 4)

/**
 * Pads before digit conversion, so (9, 5) becomes "09:05" and then Persian digits.
 */
fun formatClock(hour: Int, minute: Int): String =
    toPersianDigits("${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}")

/** Current wall-clock time in Iran (Asia/Tehran), platform-independent —
 *  hour/minute/day-of-week are derived in the IANA zone, not the device's. */
fun tehranNow(): LocalDateTime =
    Clock.System.now().toLocalDateTime(TimeZone.of("Asia/Tehran"))

/** Open/close status for this business. Null for unclaimed shops — their
 *  schedule is unknown so no status is shown. */
fun Business.openStatus(now: LocalDateTime = tehranNow()): OpenStatus? {
    // Checked first, so unclaimed shops never reach the schedule math.
    if (!isClaimed) return null
    val dow = now.dayOfWeek.ordinal // MONDAY = 0 … SUNDAY = 6
    val nowMin = now.hour * 60 + now.minute
    val openMin = workStartHour * 60 + workStartMinute
    var closeMin = workEndHour * 60 + workEndMinute
    // Equal start and end also adds a day, so 09:00–09:00 reads as open all day: 540 until 1980.
    if (closeMin <= openMin) closeMin += 24 * 60 // overnight schedule e.g. 18:00–02:00
    // Early in the morning, yesterday's overnight hours may still run: 01:00 under 18:00–02:00 is
    // minute 1500 of yesterday's 1080 until 1560.
    val fromYesterday = !closedWeekdays.contains((dow + 6) % 7) && nowMin + 24 * 60 < closeMin
    val open = fromYesterday || !closedWeekdays.contains(dow) && nowMin in openMin until closeMin
    val endStr = formatClock(workEndHour, workEndMinute)
    val startStr = formatClock(workStartHour, workStartMinute)

    if (open) {
        // E.g. open until 20:00 (1200) at 19:15 (1155) leaves 45 minutes, so CLOSING_SOON; exactly
        // 60 still counts.
        val remainingMin = closeMin - nowMin - if (fromYesterday) 24 * 60 else 0
        return if (remainingMin <= CLOSING_SOON_MINUTES) {
            OpenStatus(OpenTone.CLOSING_SOON, "به\u200cزودی بسته می\u200cشود", "تا $endStr")
        } else {
            OpenStatus(OpenTone.OPEN, "باز است", "تا $endStr")
        }
    }

    // Still before today's opening on a working day, so the next opening is today.
    if (!closedWeekdays.contains(dow) && nowMin < openMin) {
        return OpenStatus(OpenTone.CLOSED, "بسته", "امروز از $startStr")
    }
    // Offset 7 is today next week, reached when only today is open. If all seven days are closed,
    // the loop finds nothing and falls through.
    for (offset in 1..7) {
        // Wraps Sunday (6) + 1 to Monday (0).
        val d = (dow + offset) % 7
        if (!closedWeekdays.contains(d)) {
            val label = if (offset == 1) "فردا" else WEEKDAY_NAMES[d]
            return OpenStatus(OpenTone.CLOSED, "بسته", "$label از $startStr")
        }
    }
    return OpenStatus(OpenTone.CLOSED, "بسته", "")
}

/**
 * Human-readable availability for a single [epochMillis] moment, relative to
 * today in [zone]: "امروز ۱۵:۰۰" / "فردا ۱۰:۰۰" / "جمعه ۱۱:۰۵" otherwise.
 * Null when [epochMillis] is null or falls on a day before today.
 * [nowMillis]/[zone] are injectable for deterministic tests.
 */
fun formatFirstFreeSlot(
    epochMillis: Long?,
    nowMillis: Long = Clock.System.now().toEpochMilliseconds(),
    zone: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    if (epochMillis == null) return null
    val slot = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone)
    val today = Instant.fromEpochMilliseconds(nowMillis).toLocalDateTime(zone).date
    // Counts calendar days in zone, so 23:50 tonight is 0 and 00:10 tomorrow is 1, however few
    // hours apart.
    val daysAhead = slot.date.toEpochDays() - today.toEpochDays()
    if (daysAhead < 0) return null
    // Seven or more days ahead still shows only the weekday name.
    val dayLabel = when {
        daysAhead == 0L -> "امروز"
        daysAhead == 1L -> "فردا"
        else -> WEEKDAY_NAMES[slot.dayOfWeek.ordinal]
    }
    return "$dayLabel ${formatClock(slot.hour, slot.minute)}"
}
