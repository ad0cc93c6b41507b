package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.domain.model.business.BusinessCategory
import xyz.garrira.javid.belvirio.domain.model.business.Insurance
import xyz.garrira.javid.belvirio.domain.model.business.ReminderDelivery
import xyz.garrira.javid.belvirio.domain.model.business.acceptsInsurance

class BusinessDtoMapperTest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fields absent from the JSON take the DTO's defaults before mapping.
     */
    private fun map(body: String) = json.decodeFromString<BusinessDto>(body).toDomain()

    @Test
    fun aSmallListEntryMapsWithFallbacks() {
        val business = map(
            """{"id":1,"title":"A","category":"nope","created_at":"2025-03-20T09:30:00Z",
               "insurances":[{"id":2,"name":"Tamin","slug":"tamin"}],
               "latitude":35.7,"longitude":51.4,"location_approximate":true}"""
        )
        // An unknown category string is kept as it is, while its label falls back to the OTHER
        // category's Persian name.
        assertEquals("nope", business.category)
        assertEquals(BusinessCategory.OTHER.persianName, business.categoryLabel)
        // A UTC created_at becomes 1 742 463 000 000 ms. An absent moderation time gives 0 and an
        // absent phone gives the empty string.
        assertEquals(1_742_463_000_000L, business.createdAt)
        assertEquals(0L, business.moderationSubmittedAt)
        assertEquals("", business.phone)
        assertEquals(ReminderDelivery.MANUAL.value, business.reminderDelivery)
        // Insurance fields missing from the JSON come out as "SUPPLEMENTARY" and null.
        assertEquals(listOf(Insurance(2, "Tamin", "tamin", "SUPPLEMENTARY", null)), business.insurances)
        assertTrue(business.acceptsInsurance("tamin"))
        assertFalse(business.acceptsInsurance("dana"))
        // An approximate location gives no directions target.
        assertNull(business.routeLatitude)
    }

    @Test
    fun categoryTextComesFromTheServerOrTheCategoryAndDatesKeepTheirOffset() {
        assertEquals(BusinessCategory.OTHER.value, map("""{"id":1,"title":"A"}""").category)
        // Lowercase "dentist" still finds the DENTIST label, and a server category_display
        // replaces the built-in label.
        assertEquals(BusinessCategory.DENTIST.persianName, map("""{"id":1,"title":"A","category":"dentist"}""").categoryLabel)
        assertEquals("Dr", map("""{"id":1,"title":"A","category":"DENTIST","category_display":"Dr"}""").categoryLabel)
        val business = map(
            """{"id":1,"title":"A","created_at":"2025-03-20T13:00:00+03:30","latitude":35.7,"longitude":51.4,
               "moderation_submitted_at":"2025-03-20T09:30:00"}"""
        )
        // 13:00 at +03:30, and 09:30 with no offset (read as UTC), both give the same millis as
        // the UTC text above.
        assertEquals(1_742_463_000_000L, business.createdAt)
        assertEquals(1_742_463_000_000L, business.moderationSubmittedAt)
        // Without location_approximate, the route target is the business's own latitude.
        assertEquals(35.7, business.routeLatitude!!, 0.0)
    }
}
