package xyz.garrira.javid.belvirio.domain.usecase

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.data.bodyKeys
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.device.DeviceApiService
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.KtorProfileApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.user.UserApiService
import xyz.garrira.javid.belvirio.data.repository.user.UserRepositoryImpl
import xyz.garrira.javid.belvirio.domain.usecase.push.SyncPushTokenUseCase
import xyz.garrira.javid.belvirio.domain.usecase.user.CheckVersionUseCase

class AccountCallsTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val client = mockClient(requests) { request ->
        when (request.url.encodedPath) {
            "/client/app/version/" ->
                json("""{"status":"success","data":{"latest_version_code":9,"min_version_code":2,"force_update":false}}""")
            "/client/auth/me/" -> json("""{"status":"success","data":{"id":1,"full_name":"Ali Reza","bio":"hi"}}""")
            else -> json("""{"status":"success","data":null}""")
        }
    }

    @Test
    fun deviceSyncRegistersThisInstallOnlyWhenSignedIn() = runBlocking {
        var token: String? = null
        val sync = SyncPushTokenUseCase(DeviceApiService(client) { token }) { "dev1" }

        assertEquals(401, (sync() as ApiResponse.Error).code)
        assertTrue(requests.isEmpty())
        token = "tok"
        assertEquals(ApiResponse.Success(Unit), sync())
        with(requests.single()) {
            assertEquals(HttpMethod.Post, method)
            assertEquals("/client/auth/devices/register/", url.encodedPath)
            assertEquals("Visitor tok", headers[HttpHeaders.Authorization])
            val body = (this.body as TextContent).text
            assertTrue(body, "\"device_id\":\"dev1\"" in body && "\"platform\":\"ANDROID\"" in body)
            assertEquals(setOf("device_id", "platform", "push_token", "app_version"), bodyKeys())
        }
    }

    @Test
    fun versionCheckAndProfileUpdateSendTheirBodies() = runBlocking {
        val info = CheckVersionUseCase(UserRepositoryImpl(UserApiService(client)))()
        assertEquals(9, (info as ApiResponse.Success).data.latestVersionCode)
        val body = (requests.last().body as TextContent).text
        assertTrue(body, "\"version_code\":${AppInfo.versionCode}" in body)

        val me = KtorProfileApi(client).update("tok", "Ali Reza", "hi")
        assertEquals("Ali Reza", (me as ApiResponse.Success).data.fullName)
        with(requests.last()) {
            assertEquals(HttpMethod.Patch, method)
            assertEquals(setOf("full_name", "bio"), bodyKeys())
        }
    }
}
