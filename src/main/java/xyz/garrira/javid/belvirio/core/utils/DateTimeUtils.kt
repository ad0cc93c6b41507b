package xyz.garrira.javid.belvirio.core.utils

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** Date and time conversions for the texts the server sends. */
object DateTimeUtils {

    /**
     * Epoch milliseconds of an ISO-8601 date-time such as "2025-03-20T09:30:00Z" or
     * "2025-03-20T13:00:00+03:30". A text without an offset is read as UTC; an empty or unreadable
     * text gives 0.
     */
    fun parseIsoToEpochMillis(iso: String): Long =
        runCatching { Instant.parse(iso).toEpochMilliseconds() }
            .recoverCatching { LocalDateTime.parse(iso).toInstant(TimeZone.UTC).toEpochMilliseconds() }
            .getOrDefault(0L)

    /** A Jalali (Solar Hijri) calendar date; [month] is 1-based (1 = Farvardin). */
    data class JalaliDate(val year: Int, val month: Int, val dayOfMonth: Int)

    /** The Jalali date of [epochMillis] in the device's time zone. */
    fun getJalaliDateParts(epochMillis: Long): JalaliDate {
        val local = localOf(epochMillis)
        return gregorianToJalali(local.year, local.month.number, local.day)
    }

    /** The Jalali date of [epochMillis] as "yyyy/MM/dd" with Latin digits, e.g. "1403/01/01". */
    fun getJalaliDate(epochMillis: Long): String {
        val d = getJalaliDateParts(epochMillis)
        return "${d.year}/${d.month.pad2()}/${d.dayOfMonth.pad2()}"
    }

    /** The wall-clock time of [epochMillis] in the device's time zone as "HH:mm". */
    fun formatTime(epochMillis: Long): String {
        val local = localOf(epochMillis)
        return "${local.hour.pad2()}:${local.minute.pad2()}"
    }

    /**
     * Gregorian to Jalali by day count: days since a fixed epoch, split into 33-year cycles
     * (12053 days), 4-year groups (1461 days) and years; the first six Jalali months have 31 days,
     * the next five 30, and Esfand 29 or 30.
     */
    fun gregorianToJalali(gy: Int, gm: Int, gd: Int): JalaliDate {
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
            gd + DAYS_BEFORE_MONTH[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        return if (days < 186) {
            JalaliDate(jy, 1 + days / 31, 1 + days % 31)
        } else {
            JalaliDate(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
        }
    }

    private val DAYS_BEFORE_MONTH = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    private fun localOf(epochMillis: Long): LocalDateTime =
        Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault())

    private fun Int.pad2(): String = toString().padStart(2, '0')
}
