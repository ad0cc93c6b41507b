/*
 * Checks the client business API, and the repository built on it, against a recording mock
 * backend. The API receives the device id, the current visitor token and a sign-out callback as
 * lambdas, so the test's local token and counter can observe how a 401 is handled. With a token,
 * the API signs out and repeats the call without a header; without a token, the 401 is returned.
 * The tests also check query parameters, paths, the device-id header, follow and unfollow methods,
 * and a report that accepts a data-less success.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl

class KtorClientBusinessApiTest {
    private val requests = mutableListOf<HttpRequestData>()

    @Test
    fun a401WithATokenSignsOutAndRetriesOnceAnonymously() = runBlocking {
        // Mutable so signOut can clear it and the retry reads null.
        var token: String? = "old"
        var signOuts = 0
        val api = KtorClientBusinessApi(
            mockClient(requests) { request ->
                when (request.url.encodedPath) {
                    "/client/businesses/" ->
                        if (request.headers[HttpHeaders.Authorization] != null) json("{}", HttpStatusCode.Unauthorized)
                        else json("""{"status":"success","data":{"count":1,"next":null,"results":[{"id":1,"title":"A"}]}}""")
                    "/client/businesses/9/request-booking/" ->
                        json("""{"status":"success","data":{"id":9,"online_booking_requests_count":3}}""")
                    else -> json("{}", HttpStatusCode.Unauthorized)
                }
            },
            deviceId = { "dev" },
            visitorToken = { token },
            signOut = { signOuts++; token = null },
        )
        val repository = BusinessRepositoryImpl(api)

        // search is blank here, and the query check below expects it to be left out while page,
        // coordinates and city code are sent.
        val page = repository.getClientBusinesses(page = 2, search = " ", lat = 35.7, lng = 51.4, cityCode = 5)
        assertEquals(1L, (page as ApiResponse.Success).data.results.single().id)
        assertEquals(1, signOuts)
        // Two requests in order: the first with the old token, the retry with no header.
        assertEquals(listOf("Visitor old", null), requests.map { it.headers[HttpHeaders.Authorization] })
        with(requests.last().url.parameters) {
            assertEquals("2", get("page"))
            assertEquals("35.7", get("lat"))
            assertEquals("5", get("city_code"))
            assertNull(get("search"))
        }

        // Without a token a 401 comes back as is; the detail reuses the list's coordinates.
        assertEquals(401, (repository.getClientBusinessDetail(9) as ApiResponse.Error).code)
        // signOut is not called again, since no token was held this time.
        assertEquals(1, signOuts)
        assertEquals("/client/businesses/9/", requests.last().url.encodedPath)
        assertEquals("51.4", requests.last().url.parameters["lng"])

        assertEquals(3, (repository.requestOnlineBooking(9) as ApiResponse.Success).data.onlineBookingRequestsCount)
        // requestOnlineBooking sends the value from the deviceId lambda in X-Device-Id.
        assertEquals("dev", requests.last().headers["X-Device-Id"])
    }

    @Test
    fun followPostsUnfollowDeletesAndAReportAcceptsSuccessWithoutData() = runBlocking {
        val api = KtorClientBusinessApi(
            mockClient(requests) { request ->
                if (request.url.encodedPath == "/client/businesses/4/follow/") {
                    // The reply echoes the method, so is_following is true for POST and false for
                    // DELETE.
                    json("""{"status":"success","data":{"id":4,"is_following":${request.method == HttpMethod.Post},"followers_count":2}}""")
                } else json("""{"status":"success","data":null}""")
            },
            deviceId = { "dev" },
            visitorToken = { null },
        )

        assertEquals(true, (api.setFollowing("tok", 4, true) as ApiResponse.Success).data.isFollowing)
        assertEquals(false, (api.setFollowing("tok", 4, false) as ApiResponse.Success).data.isFollowing)
        // setFollowing with true uses POST and with false uses DELETE, on the same path.
        assertEquals(listOf(HttpMethod.Post, HttpMethod.Delete), requests.map { it.method })
        assertEquals("Visitor tok", requests.last().headers[HttpHeaders.Authorization])

        // A report expects no data, so a success with null data becomes Success(Unit).
        assertEquals(ApiResponse.Success(Unit), api.reportBusiness(4, "closed", "moved"))
        assertEquals("/client/businesses/4/report/", requests.last().url.encodedPath)
    }
}
