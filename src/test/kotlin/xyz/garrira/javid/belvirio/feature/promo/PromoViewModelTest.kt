/*
 * Checks that dismissing a promo moves PromoViewModel on to the next one. It also checks that the
 * dismissal carries over to a new view model at another placement. Every request answers promos 1
 * and 2.
 */
package xyz.garrira.javid.belvirio.feature.promo

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.request.HttpRequestData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.KtorPromoApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoPlacement

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PromoViewModelTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val api = KtorPromoApi(mockClient(requests) {
        json("""{"status":"success","data":{"promos":[{"id":1,"text":"a"},{"id":2,"text":"b"}]}}""")
    })

    @Test
    fun closingAPromoShowsTheNextAndHidesItOnEveryPlacement() = runBlocking {
        // Dismissals outlive a single view model, so they are cleared before the test starts.
        PromoViewModel.resetDismissed()
        val explore = PromoViewModel(api, Dispatchers.Unconfined)
        explore.load(PromoPlacement.EXPLORE)
        assertEquals(1L, explore.current.first { it != null }!!.id)
        explore.dismiss()
        assertEquals(2L, explore.current.value!!.id)

        val map = PromoViewModel(api, Dispatchers.Unconfined)
        map.load(PromoPlacement.BUSINESS_MAP)
        // Promo 1, dismissed on the explore model, is skipped here.
        assertEquals(2L, map.current.first { it != null }!!.id)
        map.dismiss()
        // With both promos dismissed, nothing is left to show.
        assertNull(map.current.value)
        // The placement goes out as a query parameter named after the enum constant.
        assertEquals("BUSINESS_MAP", requests.last().url.parameters["placement"])
    }
}
