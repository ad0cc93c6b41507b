package xyz.garrira.javid.belvirio

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.remind_later
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.state.AppThemeMode
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.stub.StubServer
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.launchApp

/** The shell jobs (J1–J7) and About us (J30), each as a person meets it, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty compose rule holds no activity of its own. Each launch attaches the activity it
     * creates, so one test can close and restart the app several times.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This is the shadow of the application, read by openedUrl for the activities the app starts.
     */
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    private val latestVersion = "belvirio.stub.latestVersionCode"

    @Before
    fun start() {
        Backend.start()
        // Infinite animations (splash, shimmer) would keep Compose busy: the test drives the clock.
        rule.mainClock.autoAdvance = false
    }

    /**
     * The version property is cleared here so that a newer version set by one test cannot bring
     * the update sheet into the next.
     */
    @After
    fun clearVersion() {
        System.clearProperty(latestVersion)
    }

    /** Runs the clock on until [condition] holds (network answers arrive in real time). */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // On timeout, the message carries the whole semantics tree at unlimited depth, to show
            // what was on screen instead.
            check(System.currentTimeMillis() < end) { "timed out on: " + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
            // Each pass moves Compose time by 100ms and sleeps 5ms of real time so that network
            // threads can deliver.
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(5)
        }
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun shows(text: String) = count(text) > 0

    /**
     * tap waits until the text appears, then clicks only the first matching node found.
     */
    private fun tap(text: String) {
        until { shows(text) }
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    /** Opens the app (see [launchApp]) and waits for the splash to leave, as a person waits before tapping. */
    private fun open(welcomeSeen: Boolean = true, city: Int? = null, token: String? = null): ActivityScenario<MainActivity> =
        launchApp(welcomeSeen, city, token).also { until { !shows("نوبت\u200cیار") } }

    /** Opens the app again after [scenario] is closed, as a new start. */
    private fun restart(scenario: ActivityScenario<MainActivity>, welcomeSeen: Boolean = true): ActivityScenario<MainActivity> {
        // The old scenario is closed before the new launch, so only one MainActivity is alive at a
        // time.
        scenario.close()
        return open(welcomeSeen)
    }

    /**
     * The flag is read inside onActivity on the activity's thread, and the captured var carries it
     * out. A true value means dark icons, as SystemAppearance sets for a light theme.
     */
    private fun lightBars(scenario: ActivityScenario<MainActivity>): Boolean {
        var light = false
        scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    /**
     * nextStartedActivity takes the next recorded intent off Robolectric's queue, so each call
     * sees a newer launch. The result is the intent's URL, or null when no intent is left or the
     * intent is not ACTION_VIEW.
     */
    private fun openedUrl(): String? = app.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun startShowsTheSplashThenTheWelcomeOrTheTabs() {
        // This first start has the welcome unseen: the splash shows, then the welcome title, with
        // no Explore tab.
        val first = launchApp(welcomeSeen = false)
        assertTrue(shows("نوبت\u200cیار"))
        until { !shows("نوبت\u200cیار") }
        assertTrue(shows("به نوبت\u200cیار خوش آمدید"))
        assertFalse(shows("کاوش"))

        first.close()
        // On a default launch after that, no welcome title appears and all four tab labels show.
        launchApp()
        until { !shows("نوبت\u200cیار") }
        assertEquals(0, count("به نوبت\u200cیار خوش آمدید"))
        listOf("کاوش", "نوبت‌های من", "نشان‌شده‌ها", "پروفایل").forEach { assertTrue(shows(it)) }
    }

    @Test
    fun welcomeEndsInACityTappedOnTheSettledLastPageAndIsNotShownAgain() {
        // The test reaches the last page three ways, each from a fresh start with the welcome
        // unseen: one next tap that only checks page two appears, four next taps, and skip.
        var scenario = open(welcomeSeen = false)
        tap("بعدی")
        until { shows("مراکز اطراف روی نقشه") }
        scenario = restart(scenario, welcomeSeen = false)
        // Four taps from index 0 reach index 4, the last page. The extra second after each tap
        // lets that animation settle before the next tap.
        repeat(4) {
            tap("بعدی")
            rule.mainClock.advanceTimeBy(1_000)
        }
        // Both buttons disappear only once settledPage is the last index.
        until { !shows("بعدی") && !shows("رد شدن") }
        scenario = restart(scenario, welcomeSeen = false)
        tap("رد شدن")
        until { !shows("بعدی") && !shows("رد شدن") }
        // All of Iran, Tehran, Karaj, Isfahan: the list is scrolled to Isfahan as a person scrolls to it.
        rule.onNode(hasScrollToIndexAction() and hasAnyChild(hasText("همه ایران"))).performSemanticsAction(SemanticsActions.ScrollToIndex) { it(3) }
        tap("اصفهان")
        until { shows("مطب دکتر علی رضایی") }
        // Isfahan's code is 301, and it is the only recent city after the choice.
        assertEquals(listOf(301), runBlocking { PreferencesManager.recentCityCodes.first() })
        assertTrue(PreferencesManager.hasSeenWelcome())

        // Even when launched with welcomeSeen false, the welcome stays away after the city choice,
        // and the chosen city's list appears instead.
        restart(scenario, welcomeSeen = false)
        until { shows("مطب دکتر علی رضایی") }
        assertEquals(0, count("رد شدن"))
    }

    @Test
    fun eachTabOpensItsScreenAndSignedInTheProfileTabShowsTheAvatar() {
        val token = Backend.signIn()
        uploadAvatar(token)
        open(city = 101, token = token)
        until { shows("پزشک، سالن، تخصص یا محله") }
        until { rule.onAllNodes(hasContentDescriptionExactly("عکس پروفایل")).fetchSemanticsNodes().isNotEmpty() }
        tap("نوبت‌های من")
        until { shows("خروج از حساب") }
        tap("نشان‌شده‌ها")
        until { shows("هنوز مرکزی نشان نکرده\u200Cاید") }
        tap("پروفایل")
        until { shows("مریم حسینی") && shows("درباره ما") }
        tap("کاوش")
        until { shows("پزشک، سالن، تخصص یا محله") }
    }

    @Test
    fun darkChosenInTheProfileIsStoredAndAppliedAndSystemFollowsTheDevice() {
        var scenario = open()
        tap("پروفایل")
        tap("تیره")
        // The bars switching off light means the dark theme is now applied.
        until { !lightBars(scenario) }
        assertEquals(AppThemeMode.DARK, runBlocking { PreferencesManager.themeMode.first() })

        // After a restart the stored dark mode still applies, which the check that follows relies
        // on.
        scenario = restart(scenario)
        tap("پروفایل")
        until { shows("سیستم") && !lightBars(scenario) }
        // The device is in day mode, so choosing System turns the bars light.
        tap("سیستم")
        until { lightBars(scenario) }

        scenario.close()
        // Adding the night qualifier before the next start makes the System mode resolve to dark.
        RuntimeEnvironment.setQualifiers("+night")
        scenario = open()
        until { shows("کاوش") && !lightBars(scenario) }
        assertEquals(AppThemeMode.SYSTEM, runBlocking { PreferencesManager.themeMode.first() })
    }

    @Test
    fun tooManyCodeRequestsShowTheRateLimitToast() {
        open()
        tap("پروفایل")
        tap("ورود یا ثبت‌نام")
        val phone = hasSetTextAction() and hasImeAction(ImeAction.Done)
        until { rule.onAllNodes(phone).fetchSemanticsNodes().isNotEmpty() }
        // A number starting 081 is expected to fail validation and show the mobile-number error.
        rule.onNode(phone).performTextInput("08121234567")
        until { shows("شماره موبایل درست نیست") }
        rule.onNode(phone).performTextReplacement("09351112233")
        // Five code requests are made, each followed by a change of number to return to entry. The
        // sixth request below is expected to bring the rate-limit message.
        repeat(5) {
            tap("دریافت کد")
            tap("تغییر شماره")
        }
        tap("دریافت کد")
        // The login screen's own error toast, and the app's rate-limit toast over it.
        until { count("تعداد درخواست کد بیش از حد مجاز است؛ چند دقیقه بعد دوباره تلاش کنید") == 2 }
    }

    @Test
    fun signedInTheNotificationPromptAsksOrStaysAwayAndTheDeviceIsRegistered() {
        var scenario = open(token = Backend.signIn())
        tap("روشن کردن اعلان‌ها")
        until { !shows("یادآوری نوبت‌ها") }
        var requested: List<String> = emptyList()
        // Robolectric records the last permission request made by the activity, and exactly the
        // notification permission is expected.
        scenario.onActivity { requested = shadowOf(it).lastRequestedPermission.requestedPermissions.toList() }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requested)
        until { PreferencesManager.deviceId() in StubServer.deviceIds() }

        scenario = restart(scenario)
        // The match only counts a "بعداً" that has an ancestor containing the prompt title, so
        // another "بعداً" elsewhere on screen cannot match.
        val later = hasText("بعداً") and hasAnyAncestor(hasAnyDescendant(hasText("یادآوری نوبت‌ها")))
        until { rule.onAllNodes(later).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(later).performClick()
        until { !shows("یادآوری نوبت‌ها") }

        // On the third start, once the rating prompt shows, the dismissed notification prompt must
        // still be absent.
        restart(scenario)
        until { shows("نوبتتان چطور بود؟") }
        assertFalse(shows("یادآوری نوبت‌ها"))
    }

    @Test
    fun aNewerVersionShowsTheUpdateSheetWhoseButtonsOpenTheLinkOrCloseIt() {
        var scenario = open(city = 101)
        until { shows("مراکز در تهران") }
        // A full second passes at the current version, and no sheet must appear.
        rule.mainClock.advanceTimeBy(1_000)
        assertFalse(shows("نسخه جدید آماده است"))

        System.setProperty(latestVersion, (AppInfo.versionCode + 1).toString())
        scenario = restart(scenario)
        tap("به‌روزرسانی")
        assertEquals("${Backend.baseUrl}/download/", openedUrl())
        // The remind-later label is read from the resources instead of being hard-coded here.
        tap(runBlocking { getString(Res.string.remind_later) })
        until { !shows("نسخه جدید آماده است") }
    }

    @Test
    fun aboutUsShowsTheBrandAndVersionAndOpensTheChannels() {
        open()
        tap("پروفایل")
        tap("درباره ما")
        until { shows("نسخه " + toPersianDigits(AppInfo.versionName)) }
        assertTrue(shows("نوبت\u200cیار"))
        // The scrollable About content is swiped up to bring the channel links into view. Two
        // seconds of clock time then let the fling finish.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("ما را دنبال کنید"))).performTouchInput { swipeUp() }
        rule.mainClock.advanceTimeBy(2_000)
        listOf("تلگرام" to "https://t.me/samplebrand", "سایت" to "https://samplebrand.example").forEach { (channel, url) ->
            tap(channel)
            assertEquals(url, openedUrl())
        }
    }

    /** What an earlier use left on the stand-in: a profile photo for the visitor of [token]. */
    private fun uploadAvatar(token: String) {
        // This is a hand-built multipart body with boundary "b" and a single form field named
        // avatar that holds the text "photo".
        val form = "--b\r\nContent-Disposition: form-data; name=\"avatar\"\r\n\r\nphoto\r\n--b--\r\n"
        Backend.call("POST", "auth/me/avatar/", token, form.toByteArray(), "multipart/form-data; boundary=b")
    }
}
