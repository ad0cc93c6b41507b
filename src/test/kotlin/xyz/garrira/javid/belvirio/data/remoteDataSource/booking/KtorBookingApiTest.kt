/*
 * Checks the booking API's requests and result mapping against a recording mock client. book posts
 * to the appointments path with a Visitor authorization header and a body that leaves out null
 * optionals, and a 409 reply becomes an Error with that code. cancel, register and sendOtp each
 * hit their own path.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.bodyKeys
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BOOKING_SOURCE_APP
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.IdDto

class KtorBookingApiTest {
    private val requests = mutableListOf<HttpRequestData>()

    @Test
    fun bookPostsWithTheVisitorTokenAndReportsATakenSlotAs409() = runBlocking {
        // Flipped between calls so the same client first accepts and then rejects the booking.
        var taken = false
        val api = KtorBookingApi(mockClient(requests) {
            if (taken) json("""{"status":"error","message":"taken","code":409}""", HttpStatusCode.Conflict)
            else json("""{"status":"success","data":{"id":5,"requires_payment":true}}""")
        })
        // Only three fields are set, so the body check relies on the other fields being null and
        // left out.
        val request = BookRequestDto(businessId = 3, appointmentDate = 1_742_463_000_000, source = BOOKING_SOURCE_APP)

        assertEquals(BookResponseDto(5, true), (api.book("tok", request) as ApiResponse.Success).data)
        // single also shows that exactly one request has been made so far.
        with(requests.single()) {
            assertEquals(HttpMethod.Post, method)
            assertEquals("/client/appointments/", url.encodedPath)
            // The token goes out under the "Visitor" scheme.
            assertEquals("Visitor tok", headers[HttpHeaders.Authorization])
            // Null optionals stay out of the body.
            assertEquals(setOf("business_id", "appointment_date", "source"), bodyKeys())
        }
        taken = true
        // An error envelope sent with HTTP 409 comes back as an Error carrying that code.
        assertEquals(409, (api.book("tok", request) as ApiResponse.Error).code)
    }

    @Test
    fun cancelAndSignInCallsUseTheirPathsAndTheVisitorScheme() = runBlocking {
        // Replies are chosen by path, so a call sent to an unexpected path gets the data-less
        // success and becomes an Error.
        val api = KtorBookingApi(mockClient(requests) { request ->
            when (request.url.encodedPath) {
                "/client/appointments/7/cancel/" -> json("""{"status":"success","data":{"id":7}}""")
                "/client/auth/register/" -> json("""{"status":"success","data":{"token":"t2","visitor":{"id":1}}}""")
                else -> json("""{"status":"success","data":null}""")
            }
        })

        assertEquals(IdDto(7), (api.cancel("tok", 7) as ApiResponse.Success).data)
        assertEquals("Visitor tok", requests.last().headers[HttpHeaders.Authorization])
        // register sends the phone, the register token and the name, and the new token is read
        // from the reply's data.
        assertEquals("t2", (api.register("09120000000", "rt", "Ali") as ApiResponse.Success).data.token)
        assertEquals(setOf("phone", "register_token", "name"), requests.last().bodyKeys())
        // "success" without data is an error for a call that returns data.
        assertTrue(api.sendOtp("09120000000") is ApiResponse.Error)
        assertEquals("/client/auth/otp/send/", requests.last().url.encodedPath)
    }
}
