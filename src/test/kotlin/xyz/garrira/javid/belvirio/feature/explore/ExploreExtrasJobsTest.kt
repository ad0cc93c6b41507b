/*
 * Robolectric tests that start MainActivity through the AppTest rule and drive the explore
 * screen's extras: saved businesses, promo banners, the owner invite and the story viewer. Each
 * test opens the app on a city id and waits for the result count text. It then acts through
 * semantics and checks either the screen it reached or the ACTION_VIEW intent that Robolectric
 * recorded. The story test pauses the Compose clock, so the viewer's timer moves only when
 * advanceUntil or advanceTimeBy steps it.
 */
package xyz.garrira.javid.belvirio.feature.explore

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.feature.promo.PromoViewModel
import xyz.garrira.javid.belvirio.testing.AppTest
import xyz.garrira.javid.belvirio.testing.Backend

/** Saving, promos, stories and the owner invite on the explore screen, through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ExploreExtrasJobsTest : AppTest() {
    private fun waitForDetail(title: String) {
        // The back icon's description marks the detail screen as shown; the title then confirms
        // which business opened.
        rule.waitUntilAtLeastOneExists(hasContentDescription("بازگشت"), 15_000)
        rule.waitFor(title)
    }

    private fun nextViewIntent(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test
    fun savedFromTheRowsAreListedInTheSavedTabAndOpen() {
        rule.startApp(city = 601)
        rule.waitFor("۴ نتیجه")
        rule.expandSheet()
        // After each save, that row's icon takes the remove description, so index 0 moves on to
        // the next unsaved row and three taps save the first three rows.
        repeat(3) { rule.onAllNodesWithContentDescription("ذخیره")[0].performClick() }
        // Unsaving the second of the three leaves two saved, which the count check here and the
        // saved tab's count both confirm.
        rule.onAllNodesWithContentDescription("حذف از ذخیره‌ها")[1].performClick()
        rule.onAllNodesWithContentDescription("حذف از ذخیره‌ها").assertCountEquals(2)

        rule.onNodeWithText("نشان‌شده‌ها").performClick()
        rule.waitFor("۲ مرکز")
        // The unsaved business must be absent from the saved tab.
        rule.onNodeWithText("آرایشگاه مردانه آراد").assertDoesNotExist()
        rule.row("درمانگاه شفا").assertExists()
        rule.row("دفتر حسابداری ارقام").performClick()
        waitForDetail("دفتر حسابداری ارقام")
    }

    @Test
    fun promoOpensItsBusinessALinkPromoOpensTheLinkAndClosedPromosGo() {
        // Clears the dismissals PromoViewModel keeps, so a close done earlier cannot hide this
        // promo.
        PromoViewModel.resetDismissed()
        rule.startApp(city = 101)
        rule.waitFor("۲۰٪ تخفیف اولین جرم‌گیری در کلینیک لبخند")
        rule.onNodeWithText("۲۰٪ تخفیف اولین جرم‌گیری در کلینیک لبخند").performClick()
        waitForDetail("کلینیک دندان‌پزشکی لبخند")
        Espresso.pressBack()

        rule.waitFor("۶ نتیجه")
        // Closing the first promo brings up the next one, a link promo.
        rule.onNodeWithContentDescription("بستن").performClick()
        rule.waitFor("صاحب کسب‌وکار هستید؟ نوبت‌دهی آنلاین را رایگان شروع کنید")
        rule.onNodeWithText("صاحب کسب‌وکار هستید؟ نوبت‌دهی آنلاین را رایگان شروع کنید").performClick()
        with(nextViewIntent()) {
            // A link promo opens no screen; it starts an ACTION_VIEW intent for the backend's
            // owners page.
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("${Backend.baseUrl}/owners/", dataString)
        }
        rule.onNodeWithContentDescription("بستن").performClick()
        // Closing the last promo leaves no close control on screen.
        rule.waitUntilDoesNotExist(hasContentDescription("بستن"), 15_000)
    }

    @Test
    fun ownerInviteRowOpensTheLandingPage() {
        rule.startApp(city = 601)
        rule.waitFor("۴ نتیجه")
        rule.expandSheet()
        rule.onNodeWithText("صاحب کسب‌وکار هستید؟").performClick()
        with(nextViewIntent()) {
            assertEquals(Intent.ACTION_VIEW, action)
            // The invite row also leaves the app through an ACTION_VIEW intent.
            assertEquals("https://samplebrand.example", dataString)
        }
    }

    /** Runs the paused clock frame by frame until [condition] holds (the viewer's timer runs on it). */
    private fun advanceUntil(condition: () -> Boolean) {
        // The limit is wall-clock time, so a condition that never comes true fails after 15 s.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Only the virtual clock moves, in 50 ms frames.
            rule.mainClock.advanceTimeBy(50)
        }
    }

    /**
     * Exact text match on the merged tree.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The current value of every progress indicator, the story bars, compared as a whole list to
     * tell whether the timer moved.
     */
    private fun progress() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.ProgressBarRangeInfo].current }

    @Test
    fun storyRingsOpenTheViewerWhichTapsHoldsAdvancesFollowsAndOpensTheBusiness() {
        rule.startApp(city = 101, token = Backend.signIn())
        // A signed-in start asks about notifications and the last visit first.
        repeat(2) {
            // Each prompt is dismissed through the first of its matching buttons.
            rule.waitFor("بعداً")
            rule.onAllNodesWithText("بعداً")[0].performClick()
        }
        rule.onNodeWithContentDescription("استوری تازه‌ها").assertExists()
        rule.onNodeWithContentDescription("استوری آرایشگاه بانو مهسا").assertExists()
        // From here the clock moves only when the test steps it, so story timers cannot advance
        // between checks.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("استوری تازه‌ها").performClick()
        advanceUntil { shown("نوبت‌گیری آنلاین از مراکز نزدیک شما، بی‌تماس و بی‌معطلی") }

        // Right to left: the left half steps forward, the right half back. Past the platform's last
        // story the viewer moves on to the next ring, the clinic's, whose taps are its own.
        val viewer = rule.onAllNodes(isRoot()).onLast()
        viewer.performTouchInput { click(Offset(width * 0.25f, centerY)) }
        advanceUntil { shown("بیمه‌ات را در پروفایل ثبت کن تا مراکز طرف قرارداد را ببینی") }
        viewer.performTouchInput { click(Offset(width * 0.25f, centerY)) }
        advanceUntil { shown("جرم‌گیری با ۲۰٪ تخفیف تا پایان ماه") }
        rule.onNodeWithText("۲۰٪ تخفیف").assertExists()
        viewer.performTouchInput { click(Offset(width * 0.25f, centerY)) }
        advanceUntil { shown("نمونه کار ارتودنسی") }
        // A tap on the right half steps back to the clinic's previous story.
        viewer.performTouchInput { click(Offset(width * 0.75f, centerY)) }
        advanceUntil { shown("جرم‌گیری با ۲۰٪ تخفیف تا پایان ماه") }

        // Holding pauses the story's timer; letting go resumes it, and a full story moves on.
        viewer.performTouchInput { down(Offset(width * 0.25f, centerY)) }
        rule.mainClock.advanceTimeBy(1_000)
        // Sampled 1 s into the hold; two more seconds must leave every bar unchanged.
        val held = progress()
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(held, progress())
        viewer.performTouchInput { up() }
        rule.mainClock.advanceTimeBy(1_000)
        // One second after release, the bars must differ from the held sample.
        assert(progress() != held)
        // With no tap at all, the running timer alone moves on to the next story.
        advanceUntil { shown("نمونه کار ارتودنسی") }

        rule.onNodeWithText("دنبال کردن").performClick()
        advanceUntil { shown("دنبال می‌کنید") }
        rule.onNodeWithText("صفحه کلینیک").performClick()
        // Automatic advance is switched back on, because waitForDetail needs the clock to move by
        // itself.
        rule.mainClock.autoAdvance = true
        waitForDetail("کلینیک دندان‌پزشکی لبخند")
    }
}
