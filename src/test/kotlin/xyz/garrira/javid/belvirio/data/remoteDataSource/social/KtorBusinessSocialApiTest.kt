/*
 * Checks the review calls of the social API against a recording mock client. Deleting a review
 * with a 204 and an empty body is a Success, and a 404 is an Error with that code. updateReview
 * sends rating and text by PUT to the caller's own review path, and reporting a review works while
 * signed out.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.bodyKeys
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient

class KtorBusinessSocialApiTest {
    private val requests = mutableListOf<HttpRequestData>()

    @Test
    fun deleteReviewSucceedsOnAnyStatusBelow400() = runBlocking {
        // Mutable so the same client can answer 204 and then 404. The empty body shows that
        // success here needs no envelope.
        var status = HttpStatusCode.NoContent
        val api = KtorBusinessSocialApi(mockClient(requests) { respond("", status) })

        assertEquals(ApiResponse.Success(Unit), api.deleteReview("tok", 3))
        with(requests.single()) {
            assertEquals(HttpMethod.Delete, method)
            assertEquals("/client/reviews/business/3/mine/", url.encodedPath)
            assertEquals("Visitor tok", headers[HttpHeaders.Authorization])
        }
        status = HttpStatusCode.NotFound
        // A 404 becomes an Error carrying the status code.
        assertEquals(404, (api.deleteReview("tok", 3) as ApiResponse.Error).code)
    }

    @Test
    fun reviewWritesSendTheirBodiesAndAReportAcceptsSuccessWithoutData() = runBlocking {
        val api = KtorBusinessSocialApi(mockClient(requests) { request ->
            if (request.method == HttpMethod.Put) json("""{"status":"success","data":{"id":2,"rating":4,"text":"ok"}}""")
            else json("""{"status":"success","data":null}""")
        })

        assertEquals(4, (api.updateReview("tok", 3, 4, "ok") as ApiResponse.Success).data.rating)
        assertEquals("/client/reviews/business/3/mine/", requests.last().url.encodedPath)
        // The body holds only rating and text; the business id travels in the path.
        assertEquals(setOf("rating", "text"), requests.last().bodyKeys())

        // A signed-out report goes without a header.
        assertEquals(ApiResponse.Success(Unit), api.reportReview(null, 8, "spam", "ads"))
        with(requests.last()) {
            assertEquals("/client/reviews/8/report/", url.encodedPath)
            assertNull(headers[HttpHeaders.Authorization])
            // The body holds reason and detail; the review id is in the path.
            assertEquals(setOf("reason", "detail"), bodyKeys())
        }
    }
}
