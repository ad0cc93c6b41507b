package xyz.garrira.javid.belvirio.feature.booking

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.SavedLocation
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.KtorBookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.KtorProfileApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl
import xyz.garrira.javid.belvirio.feature.appointments.AppointmentDetailViewModel
import xyz.garrira.javid.belvirio.feature.appointments.AppointmentsMessage
import xyz.garrira.javid.belvirio.feature.appointments.MyAppointmentsViewModel
import xyz.garrira.javid.belvirio.feature.auth.LoginStep
import xyz.garrira.javid.belvirio.feature.auth.LoginViewModel
import xyz.garrira.javid.belvirio.feature.profile.ProfileMessage
import xyz.garrira.javid.belvirio.feature.profile.ProfileViewModel
import xyz.garrira.javid.belvirio.stub.StubServer
import kotlin.time.Clock

/** Sign-in, booking, payment, appointments and profile view models against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AccountJobsTest {
    private lateinit var client: HttpClient
    private lateinit var api: KtorBookingApi
    private val io = Dispatchers.IO
    // Tomorrow as "today", so no slot of the strip lies in the past.
    private val tomorrow = { Clock.System.todayIn(TimeZone.currentSystemDefault()).plus(DatePeriod(days = 1)) }

    @Before
    fun start() {
        val base = StubServer.start()
        client = HttpClient(OkHttp) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            defaultRequest { url("$base/") }
        }
        api = KtorBookingApi(client)
    }

    @After
    fun stop() {
        client.close()
        StubServer.stop()
    }

    @Test
    fun newVisitorSignsInInsideBookingBooksAndPaysByCardThenCancelsFromTheDetail() {
        val prefs = Prefs()
        val vm = booking(prefs)
        vm.load(1)
        until { vm.state.value.slots.isNotEmpty() }
        assertEquals(BookingStep.SERVICES, vm.state.value.step)
        vm.toggleService(vm.state.value.business!!.services.first())
        vm.continueFromServices()
        vm.selectSlot(vm.state.value.slots.first { it.available })
        vm.continueFromSlot()
        until { vm.state.value.step == BookingStep.PHONE }
        vm.setPhone("۰۹۳۵۰۰۰۰۰۰۱")
        vm.sendOtp()
        until { vm.state.value.step == BookingStep.CODE }
        vm.setCode(StubServer.lastCode("09350000001")!!)
        vm.verifyOtp()
        until { vm.state.value.step == BookingStep.NAME }
        vm.setName("سارا")
        vm.register()
        until { vm.state.value.step == BookingStep.CONFIRM }
        vm.confirm()
        until { vm.state.value.step == BookingStep.PAYMENT }
        assertEquals("6037991234567890", vm.state.value.cardNumber)
        vm.payByCard("")
        assertEquals(BookingStep.PAYMENT, vm.state.value.step)
        vm.payByCard("12345")
        until { vm.state.value.step == BookingStep.DONE }
        assertTrue(vm.state.value.cardPaid)

        val id = vm.state.value.appointmentId!!
        val list = MyAppointmentsViewModel(api, prefs, io)
        list.refresh()
        until { list.state.value.appointments.isNotEmpty() }
        assertEquals(listOf(id), list.state.value.appointments.map { it.id })

        val detail = AppointmentDetailViewModel(api, prefs, io)
        detail.load(id)
        until { detail.state.value.appointment != null }
        detail.cancel()
        assertEquals(AppointmentsMessage.Info("نوبت لغو شد"), runBlocking { withTimeout(10_000) { detail.messages.first() } })
        until { detail.state.value.appointment?.status == "CANCELLED" }
    }

    @Test
    fun aSlotTakenMeanwhileSendsTheSecondBookingBackToSlotsAndARejectedTokenToPhone() {
        val prefs = Prefs(signIn("09121234567"))
        val first = booking(prefs)
        val second = booking(prefs)
        listOf(first, second).forEach { vm ->
            vm.load(3)
            until { vm.state.value.slots.isNotEmpty() }
            vm.continueFromServices()
        }
        val slot = first.state.value.slots.first { it.available }
        first.selectSlot(slot)
        second.selectSlot(slot)
        first.continueFromSlot()
        until { first.state.value.step == BookingStep.CONFIRM }
        first.confirm()
        until { first.state.value.step == BookingStep.DONE }

        second.continueFromSlot()
        until { second.state.value.step == BookingStep.CONFIRM }
        second.confirm()
        until { second.state.value.step == BookingStep.SLOT && second.state.value.slots.isNotEmpty() }
        assertNull(second.state.value.selectedSlot)
        assertFalse(second.state.value.slots.first { it.timestamp == slot.timestamp }.available)

        // The stored token is gone on the server: confirming clears it and asks for the phone.
        prefs.token.value = "expired"
        second.selectSlot(second.state.value.slots.first { it.available })
        second.continueFromSlot()
        until { second.state.value.step == BookingStep.CONFIRM }
        second.confirm()
        until { second.state.value.step == BookingStep.PHONE }
        assertNull(prefs.token.value)
    }

    @Test
    fun loginRegistersANewVisitorThenSignsTheSameNumberStraightInAndA401SignsOut() {
        val prefs = Prefs()
        val login = LoginViewModel(api, prefs, io)
        login.setPhone("09350000002")
        login.sendCode()
        until { login.state.value.step == LoginStep.CODE }
        until { login.state.value.resendIn > 0 }
        login.setCode(StubServer.lastCode("09350000002")!!)
        until { login.state.value.step == LoginStep.NAME }
        login.setName("علی")
        login.register()
        until { login.state.value.signedIn }
        assertTrue(prefs.token.value != null)

        val again = LoginViewModel(api, Prefs(), io)
        again.setPhone("09350000002")
        again.sendCode()
        until { again.state.value.step == LoginStep.CODE && !again.state.value.busy }
        again.setCode(StubServer.lastCode("09350000002")!!)
        until { again.state.value.signedIn }

        val stale = Prefs("expired")
        val list = MyAppointmentsViewModel(api, stale, io)
        list.refresh()
        until { stale.token.value == null }
        assertFalse(list.state.value.isSignedIn)
    }

    @Test
    fun profileLoadsWhenSignedInAndSavesOnlyAValidName() {
        val prefs = Prefs(signIn("09121234567"))
        val profile = ProfileViewModel(KtorProfileApi(client), api, prefs, io)
        until { profile.state.value.signedIn && profile.state.value.me != null && !profile.state.value.isMeLoading }
        assertEquals("مریم حسینی", profile.state.value.me!!.fullName)

        profile.save(" a ", "", onDone = {})
        assertTrue(runBlocking { withTimeout(10_000) { profile.messages.first() } } is ProfileMessage.Error)
        var done = false
        profile.save("  سارا   احمدی ", "سلام", onDone = { done = true })
        until { done }
        assertEquals("سارا احمدی", profile.state.value.me!!.fullName)
    }

    private fun booking(prefs: Prefs) = BookingViewModel(
        BusinessRepositoryImpl(KtorClientBusinessApi(client, deviceId = { "test-device" }, visitorToken = { prefs.token.value })),
        api,
        prefs,
        io,
        tomorrow,
    )

    private fun signIn(phone: String): String = runBlocking {
        api.sendOtp(phone)
        (api.verifyOtp(phone, StubServer.lastCode(phone)!!) as ApiResponse.Success).data.token!!
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** In-memory preferences. */
    private class Prefs(token: String? = null) : ClientPreferences {
        val token = MutableStateFlow(token)
        override val savedBusinessIds: Flow<Set<Long>> = MutableStateFlow(emptySet())
        override suspend fun toggleSavedBusiness(id: Long) = Unit
        override val recentSearches: Flow<List<String>> = MutableStateFlow(emptyList())
        override suspend fun addRecentSearch(query: String) = Unit
        override suspend fun clearRecentSearches() = Unit
        override val recentCityCodes: Flow<List<Int>> = MutableStateFlow(emptyList())
        override suspend fun selectCity(code: Int) = Unit
        override val visitorToken: Flow<String?> = this.token
        override suspend fun setVisitorToken(token: String?) { this.token.value = token }
        override val myInsuranceSlug: Flow<String?> = MutableStateFlow(null)
        override suspend fun setMyInsuranceSlug(slug: String?) = Unit
        override val lastLocation: Flow<SavedLocation?> = MutableStateFlow(null)
        override suspend fun saveLocation(location: SavedLocation) = Unit
    }
}
