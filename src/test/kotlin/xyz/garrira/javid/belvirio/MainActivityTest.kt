package xyz.garrira.javid.belvirio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.state.AppThemeMode
import xyz.garrira.javid.belvirio.core.state.ThemeStateHolder
import xyz.garrira.javid.belvirio.stub.StubServer
import xyz.garrira.javid.belvirio.testing.Backend

/** The app as Android starts it: BelviRioApp, then MainActivity with App(), against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            Backend.start()
        }

        @AfterClass @JvmStatic
        fun stopBackend() = StubServer.stop()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsTheSplashThenTheWelcomePages() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("به نوبت\u200cیار خوش آمدید").assertExists()
    }

    @Test
    fun storedThemeChoiceIsApplied() {
        rule.mainClock.autoAdvance = false
        runBlocking { PreferencesManager.setThemeMode(AppThemeMode.DARK) }
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitUntil(5_000) { ThemeStateHolder.themeMode.value == AppThemeMode.DARK }
        assertEquals(AppThemeMode.DARK, ThemeStateHolder.themeMode.value)
    }
}
