package xyz.garrira.javid.belvirio.testing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.MainActivity
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.stub.Png
import xyz.garrira.javid.belvirio.stub.StubServer
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

/** What a person does on the running app: wait to see a text, tap it, type into a field. */

private fun shows(text: String, substring: Boolean) = hasText(text, substring) or hasContentDescription(text, substring)

fun ComposeTestRule.seen(text: String, substring: Boolean = false): Boolean =
    onAllNodes(shows(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.see(text: String, substring: Boolean = false) =
    waitUntil(15_000) { seen(text, substring) }

/** Taps the last node showing [text] (the one drawn on top, as a dialog's or sheet's button), or the first. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false, first: Boolean = false) {
    see(text, substring)
    onAllNodes(shows(text, substring)).run { if (first) onFirst() else onLast() }.scrolled().performClick()
    waitForIdle()
}

/** Opens the business [title] from the Explore list, the list's sheet drawn up first. */
fun ComposeTestRule.openBusiness(title: String) {
    see(title)
    onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText(title))).onFirst().performTouchInput { swipe(Offset(centerX, 4f), Offset(centerX, 4f - height), 400) }
    waitForIdle()
    tap(title)
}

/** Types [text] into the [index]th text field shown (replacing what it holds). */
fun ComposeTestRule.type(text: String, index: Int = 0) {
    waitUntil(15_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasSetTextAction())[index].scrolled().performTextReplacement(text)
    waitForIdle()
}

/** Asks for the code for [phone] on the login's phone step; returns the code once it is sent, as a person reads the SMS. */
fun ComposeTestRule.smsCode(phone: String): String {
    type(phone)
    tap("دریافت کد")
    see("کد تایید")
    return StubServer.lastCode(phone)!!
}

/** Lets the launch splash, which swallows touches, play out. */
fun ComposeTestRule.pastSplash() {
    mainClock.advanceTimeBy(6_000)
    waitForIdle()
}

private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

/** Notifications allowed and the seeded visit's review prompt answered earlier, so no sheet covers the start. */
fun quietStart() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    runBlocking { PreferencesManager.dismissReviewPrompt(1) }
}

private val TEHRAN = ZoneId.of("Asia/Tehran")

/** The first day after today on which the seeded businesses open (Friday is their day off), with its label in the booking day strip. */
fun bookingDay(): Pair<LocalDate, String> {
    val tomorrow = LocalDate.now(TEHRAN).plusDays(1)
    return if (tomorrow.dayOfWeek == DayOfWeek.FRIDAY) tomorrow.plusDays(1) to "شنبه" else tomorrow to "فردا"
}

fun LocalDate.at(hour: Int, minute: Int = 0): Long = atTime(hour, minute).atZone(TEHRAN).toInstant().toEpochMilli()

/** Answers the photo picker the app launched with [png] (a small square one by default), as the system picker hands back a file. */
fun ActivityScenario<MainActivity>.pickImage(png: ByteArray = Png.placeholder("picked", 64)) {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png").apply { writeBytes(png) }
    onActivity { activity ->
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

/** A job's test through MainActivity on a phone-sized screen: the stand-in re-seeded before each test, a Compose rule on the running activity. */
@Config(qualifiers = "w400dp-h900dp")
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun backend() {
        Backend.start()
    }
}
