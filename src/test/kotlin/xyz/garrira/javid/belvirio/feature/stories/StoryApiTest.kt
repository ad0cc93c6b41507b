/*
 * Checks the paths, the city_code parameter and the Visitor authorization header of StoryApi's
 * calls, and that StoryCenter sends the platform id to its own path. The fake client answers the
 * feed path with one ring for business 0 and every other path with one story, id 3.
 */
package xyz.garrira.javid.belvirio.feature.stories

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl

class StoryApiTest {
    private val requests = mutableListOf<HttpRequestData>()

    @Test
    fun storyCallsUseTheirPathsAndSendTheTokenWhenGiven() = runBlocking {
        val client = mockClient(requests) { request ->
            when (request.url.encodedPath) {
                "/client/stories/feed/" -> json("""{"status":"success","data":{"rings":[{"business_id":0,"platform":true}]}}""")
                else -> json("""{"status":"success","data":{"business_id":0,"stories":[{"id":3,"image":"http://m/x.png"}]}}""")
            }
        }
        val api = StoryApi(client)
        // StoryCenter and its business repository share the same fake client, so their calls are
        // recorded in requests too.
        val center = StoryCenter(api, BusinessRepositoryImpl(KtorClientBusinessApi(client, { "dev" }, { null })))

        assertEquals(0L, (api.feed(21, "tok") as ApiResponse.Success).data.rings.single().businessId)
        with(requests.last()) {
            assertEquals("21", url.parameters["city_code"])
            assertEquals("Visitor tok", headers[HttpHeaders.Authorization])
        }
        // With a null city and token, neither the parameter nor the header is present on the
        // request.
        api.feed(null, null)
        assertNull(requests.last().url.parameters["city_code"])
        assertNull(requests.last().headers[HttpHeaders.Authorization])

        // Business id 0 is the platform's own stories.
        assertEquals(3L, (center.load(PLATFORM_STORY_ID) as ApiResponse.Success).data.stories.single().id)
        assertEquals("/client/stories/platform/", requests.last().url.encodedPath)
        // The business id goes into the path, not into a parameter.
        api.forBusiness(12, "tok")
        assertEquals("/client/stories/business/12/", requests.last().url.encodedPath)
        assertEquals("Visitor tok", requests.last().headers[HttpHeaders.Authorization])
    }
}
