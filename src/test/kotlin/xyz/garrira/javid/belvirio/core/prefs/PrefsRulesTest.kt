/*
 * Checks the pure helpers behind the stored preferences: updating recent-city and recent-search
 * lists, parsing comma-separated ids and city codes, encoding and decoding a saved location, and
 * generating device ids. None of them needs Android, so they run as plain JUnit tests.
 */
package xyz.garrira.javid.belvirio.core.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PrefsRulesTest {

    @Test
    fun recentCitiesMoveToFrontWithoutDuplicatesAndAreCapped() {
        // A known city moves to the front. A new one is put first and the list is cut to
        // MAX_RECENT_CITIES, which the second case shows to be 4: [1, 2, 3, 4] plus 9 gives [9, 1,
        // 2, 3].
        assertEquals(listOf(3, 1, 2), listOf(1, 2, 3).withRecentCity(3))
        assertEquals(listOf(9, 1, 2, 3), listOf(1, 2, 3, 4).withRecentCity(9))
        assertEquals(MAX_RECENT_CITIES, (1..10).toList().withRecentCity(0).size)
    }

    @Test
    fun recentSearchesAreTrimmedDeduplicatedIgnoringCaseCappedAndSkipBlanks() {
        // " cafe " is trimmed and matches "Cafe" ignoring case, so the old entry is replaced by
        // the new spelling at the front. A blank query leaves the list as it was.
        assertEquals(listOf("cafe", "Dentist"), listOf("Cafe", "Dentist").withRecent(" cafe "))
        assertEquals(listOf("a", "b"), listOf("a", "b").withRecent("   "))
        val full = (1..MAX_RECENT_SEARCHES).map { "q$it" }
        // A full list drops its oldest entry to make room for the new one.
        assertEquals(listOf("new") + full.dropLast(1), full.withRecent("new"))
    }

    @Test
    fun storedIdsAndCityCodesSkipWhatIsNotANumber() {
        // Spaces are trimmed and empty or non-numeric parts are skipped. The id set drops the
        // repeated 1, while city codes keep repeats and order.
        assertEquals(setOf(1L, 22L), "1, x,22,,1".toIdSet())
        assertEquals(emptySet<Long>(), null.toIdSet())
        assertEquals(listOf(5, 0, 5), "5,abc,0, 5".toCityCodes())
        assertEquals(emptyList<Int>(), "".toCityCodes())
    }

    @Test
    fun savedLocationRoundTripsAndRejectsMalformedOrOutOfRangeInput() {
        val loc = SavedLocation(35.6892, 51.389, 1_700_000_000_000L)
        assertEquals(loc, decodeSavedLocation(loc.encode()))
        // Rejected inputs: null, empty, too few or too many fields, non-numeric fields, latitude
        // past 90, longitude past -180, and NaN.
        listOf(null, "", "35.0,51.0", "35.0,51.0,1,2", "x,51.0,1", "35.0,51.0,later",
            "90.5,51.0,1", "35.0,-180.1,1", "NaN,51.0,1").forEach {
            assertNull(it, decodeSavedLocation(it))
        }
    }

    @Test
    fun deviceIdIs32LowercaseHexCharsAndDiffersPerCall() {
        // Two calls are compared so that a fixed id would not pass.
        val id = generateDeviceId()
        assertEquals(true, id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(false, id == generateDeviceId())
    }
}
