/*
 * Checks two account calls against a recording mock client. Push-token sync while signed out
 * returns a 401 Error without sending any request. A profile update sends a PATCH whose body holds
 * full_name and bio, and it decodes the returned profile.
 */
package xyz.garrira.javid.belvirio.domain.usecase

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.bodyKeys
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.device.DeviceApiService
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.KtorProfileApi
import xyz.garrira.javid.belvirio.domain.usecase.push.SyncPushTokenUseCase

class AccountCallsTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val client = mockClient(requests) { request ->
        when (request.url.encodedPath) {
            "/client/auth/me/" -> json("""{"status":"success","data":{"id":1,"full_name":"Ali Reza","bio":"hi"}}""")
            else -> json("""{"status":"success","data":null}""")
        }
    }

    @Test
    fun deviceSyncSendsNothingWhenSignedOut() = runBlocking {
        // The lambda given to DeviceApiService returns null, which this test treats as being
        // signed out.
        val sync = SyncPushTokenUseCase(DeviceApiService(client) { null }) { "dev1" }
        assertEquals(401, (sync() as ApiResponse.Error).code)
        // No request was recorded, so the 401 is produced before anything reaches the client.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun profileUpdateSendsNameAndBio() = runBlocking {
        // /client/auth/me/ is the only path that answers with data; any other path would give a
        // data-less success and an Error. So a Success here shows the update went to that path.
        val me = KtorProfileApi(client).update("tok", "Ali Reza", "hi")
        assertEquals("Ali Reza", (me as ApiResponse.Success).data.fullName)
        with(requests.last()) {
            assertEquals(HttpMethod.Patch, method)
            assertEquals(setOf("full_name", "bio"), bodyKeys())
        }
    }
}
