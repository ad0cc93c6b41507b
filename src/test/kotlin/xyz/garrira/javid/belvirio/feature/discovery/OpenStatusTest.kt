package xyz.garrira.javid.belvirio.feature.discovery

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain

class OpenStatusTest {
    /** A claimed shop open 18:00–02:00, closed on [closed] (0 = Monday). */
    private fun overnight(closed: String) = Json { ignoreUnknownKeys = true }.decodeFromString<BusinessDto>(
        """{"id":1,"title":"A","is_claimed":true,"work_start_hour":18,"work_end_hour":2,"closed_weekdays":[$closed]}"""
    ).toDomain()

    @Test
    fun pastMidnightYesterdaysOvernightHoursStillRunUnlessYesterdayWasClosed() {
        // Tuesday 01:30: Monday's evening hours run until 02:00.
        val tuesdayNight = LocalDateTime(2026, 12, 15, 1, 30)
        // With no closed day, the previous evening's hours still cover 01:30 and end at 02:00, so
        // the status is closing soon.
        assertEquals(OpenStatus(OpenTone.CLOSING_SOON, "به\u200cزودی بسته می\u200cشود", "تا ۰۲:۰۰"), overnight("").openStatus(tuesdayNight))
        // With Monday closed ("0"), the carry-over does not apply, so the status is closed and
        // points at today's 18:00 opening.
        assertEquals(OpenStatus(OpenTone.CLOSED, "بسته", "امروز از ۱۸:۰۰"), overnight("0").openStatus(tuesdayNight))
    }
}
