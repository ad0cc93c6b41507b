package xyz.garrira.javid.belvirio.data.remoteDataSource.promo

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient

class KtorPromoApiTest {
    private val requests = mutableListOf<HttpRequestData>()

    @Test
    fun promosAskForTheirPlacementByName() = runBlocking {
        val api = KtorPromoApi(mockClient(requests) {
            json("""{"status":"success","data":{"promos":[{"id":1,"text":"Off","business_id":4}]}}""")
        })

        assertEquals(4L, (api.promos(PromoPlacement.BUSINESS_MAP) as ApiResponse.Success).data.promos.single().businessId)
        with(requests.single()) {
            assertEquals(HttpMethod.Get, method)
            assertEquals("/client/promos/", url.encodedPath)
            assertEquals("BUSINESS_MAP", url.parameters["placement"])
        }
    }
}
