/*
 * Checks DateTimeUtils against fixed values: Gregorian to Jalali conversion across year starts and
 * leap years, and formatting epoch millis as a Jalali date and a 24-hour time in the device zone.
 * It also covers parsing ISO-8601 text into epoch millis and swapping digits between ASCII and
 * Persian forms.
 */
package xyz.garrira.javid.belvirio.core.utils

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.garrira.javid.belvirio.core.utils.DateTimeUtils.JalaliDate

class DateTimeUtilsTest {

    @Test
    fun gregorianDatesMapToKnownJalaliDates() {
        // Nowruz of 1402, 1403 and 1404; 1403 is a leap year, so Esfand 30 exists before 1404.
        assertEquals(JalaliDate(1402, 1, 1), DateTimeUtils.gregorianToJalali(2023, 3, 21))
        assertEquals(JalaliDate(1403, 1, 1), DateTimeUtils.gregorianToJalali(2024, 3, 20))
        assertEquals(JalaliDate(1403, 12, 30), DateTimeUtils.gregorianToJalali(2025, 3, 20))
        assertEquals(JalaliDate(1404, 1, 1), DateTimeUtils.gregorianToJalali(2025, 3, 21))
        // Gregorian leap day, first day of the second half of the year, and an older date.
        assertEquals(JalaliDate(1402, 12, 10), DateTimeUtils.gregorianToJalali(2024, 2, 29))
        // Month 7 day 1 checks the switch between the 31-day and 30-day halves of the Jalali year.
        assertEquals(JalaliDate(1403, 7, 1), DateTimeUtils.gregorianToJalali(2024, 9, 22))
        assertEquals(JalaliDate(1357, 11, 22), DateTimeUtils.gregorianToJalali(1979, 2, 11))
    }

    @Test
    fun millisAreShownAsJalaliDateAndTimeInTheDeviceZone() {
        // The instant is built in the system zone, so the expected strings hold whatever zone the
        // machine running the test uses.
        val millis = LocalDateTime(2024, 3, 20, 9, 5).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        assertEquals("1403/01/01", DateTimeUtils.getJalaliDate(millis))
        assertEquals("09:05", DateTimeUtils.formatTime(millis))
        assertEquals(1, DateTimeUtils.getJalaliDateParts(millis).month)
    }

    @Test
    fun isoTextsParseWithAndWithoutOffsetAndBadTextGivesZero() {
        // All three texts give the same instant. 13:00 at +03:30 is 09:30 UTC, and the text with
        // no offset is expected to be read as UTC.
        assertEquals(1742463000000L, DateTimeUtils.parseIsoToEpochMillis("2025-03-20T09:30:00Z"))
        assertEquals(1742463000000L, DateTimeUtils.parseIsoToEpochMillis("2025-03-20T13:00:00+03:30"))
        assertEquals(1742463000000L, DateTimeUtils.parseIsoToEpochMillis("2025-03-20T09:30:00"))
        // Text that does not parse, including the empty string, yields 0 instead of throwing.
        assertEquals(0L, DateTimeUtils.parseIsoToEpochMillis("yesterday"))
        assertEquals(0L, DateTimeUtils.parseIsoToEpochMillis(""))
    }

    @Test
    fun digitsConvertBothWays() {
        // Only digits change; letters, spaces and the hyphen are kept.
        assertEquals("کد ۰۹۱۲-۳۴۵", "کد 0912-345".toPersianDigits())
        // Both Persian and Arabic-Indic digits map back to ASCII, and ASCII digits stay as they
        // are.
        assertEquals("0912 345 6789", "۰۹۱۲ ٣٤٥ 6789".toEnglishDigits())
        assertEquals("abc", "abc".toEnglishDigits())
    }
}
