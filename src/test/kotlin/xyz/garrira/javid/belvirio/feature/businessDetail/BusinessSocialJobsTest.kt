/*
 * UI tests for following, reviews, reports, online-booking requests, quick slots and the review
 * prompt, driven through the DetailJobTest helpers. Results are checked both on screen and with
 * Backend.call against the server. Many steps poll with until because the screen updates only
 * after network answers. The follow test also stops the Compose main clock so that animation
 * frames move only when the test steps them. The day-strip helpers at the end read the selected
 * state and texts from semantics to find and pick days.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.garrira.javid.belvirio.testing.Backend

/** J18 follow and Following, J22 reviews, J23 report and online-booking request, J24 quick slot, J31 review prompt. */
class BusinessSocialJobsTest : DetailJobTest() {
    @Test
    fun followAsksToSignInThenCountsAndTheBusinessIsInFollowing() {
        launch()
        open("کلینیک دندان‌پزشکی لبخند")
        // The clinic starts at 120 followers and should show 121 once the signed-in follow goes
        // through.
        see(text("۱۲۰"))
        tap("دنبال کردن")
        signInOnLoginScreen()
        tap("دنبال کردن")
        see(text("دنبال می‌کنید"))
        see(text("۱۲۱"))
        // Unfollowed and followed again within the squeeze, the pill still comes back to its full size.
        rule.mainClock.advanceTimeBy(2_000)
        // With autoAdvance off, frames move only when the test advances the clock, so both flips
        // and the 2-second wait run on a controlled timeline before the width is compared.
        rule.mainClock.autoAdvance = false
        val pill = text("دنبال می‌کنید") and hasClickAction()
        val width = rule.onNode(pill).fetchSemanticsNode().boundsInRoot.width
        flipFollow("دنبال می‌کنید", 120)
        flipFollow("دنبال کردن", 121)
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(width, rule.onNode(pill).fetchSemanticsNode().boundsInRoot.width, 0.5f)
        rule.mainClock.autoAdvance = true
        back()
        tap("پروفایل")
        tap("دنبال‌شده‌ها")
        see("۱ صفحه", "کلینیک دندان‌پزشکی لبخند")
    }

    /** Taps the follow pill showing [label] and lets the stand-in's answer ([followers] in all) in before the next frame. */
    private fun flipFollow(label: String, followers: Int) {
        // Matches only the enabled, clickable pill, so a pill still busy with the previous request
        // is not tapped.
        tap(text(label) and hasClickAction() and isEnabled())
        val end = System.currentTimeMillis() + 15_000
        // Polls business 2 on the server until its followers_count equals the expected value,
        // failing after 15 seconds.
        while ("\"followers_count\":$followers" !in Backend.call("GET", "businesses/2/", null)) {
            check(System.currentTimeMillis() < end) { "the stand-in never got the follow" }
            Thread.sleep(20)
        }
        // Gives the app's request a moment to finish, drains the main looper so the answer is
        // applied, then advances a single frame.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeByFrame()
    }

    @Test
    fun reviewsPageWriteEditDeleteMineAndReportAnother() {
        launch(Backend.signIn())
        open("آرایشگاه بانو مهسا")
        see("۱۱ نظر")
        // The review with this text is only on a later page, so it must be absent before more are
        // loaded.
        until { count(text("کمی دیر شروع شد.")) == 0 }
        tap("نظرهای بیشتر")
        see("کمی دیر شروع شد.")
        // The load-more button disappears once the last page is in.
        until { count(text("نظرهای بیشتر")) == 0 }

        tap("ثبت نظر")
        // The submit button is expected to be disabled until a star rating is chosen.
        dialogTap("ثبت نظر", enabled = false)
        dialogTap("۴ ستاره")
        dialogType("خوب بود")
        dialogTap("ثبت نظر", closes = true)
        see(text("خوب بود"))
        tapIcon("گزینه‌ها")
        tap("ویرایش نظر")
        dialogType("عالی بود")
        dialogTap("ثبت نظر", closes = true)
        see(text("عالی بود"))
        tapIcon("گزینه‌ها")
        tap("ویرایش نظر")
        // Deleting starts from the edit dialog, followed by a confirmation dialog.
        dialogTap("حذف نظر من")
        dialogTap("حذف", closes = true)
        see("نظر شما حذف شد")
        until { count(text("عالی بود")) == 0 }

        tapIcon("گزینه‌ها")
        tap("گزارش این نظر")
        dialogTap("ارسال گزارش", closes = true)
        see("گزارش ثبت شد؛ بررسی می\u200cکنیم")
    }

    @Test
    fun reportWrongInfoAndRequestOnlineBookingAfterSigningIn() {
        launch()
        open("دفتر وکالت رضا کریمی")
        tap("گزارش اطلاعات نادرست")
        dialogTap("ارسال گزارش", closes = true)
        see("گزارش ثبت شد؛ بررسی می\u200cکنیم")
        // The request count goes from 3 to 4 once the signed-in visitor makes the request.
        see("۳ نفر درخواست داده‌اند")
        tap("درخواست نوبت آنلاین")
        signInOnLoginScreen()
        tap("درخواست نوبت آنلاین")
        see("۴ نفر درخواست داده‌اند", "درخواست شما ثبت شد")
    }

    @Test
    fun aQuickSlotOpensBookingOnItsDayAndSlotThroughTheLoginAndSignedIn() {
        launch()
        open("مطب دکتر سارا احمدی")
        var day = pickLaterDayAtTen()
        tap("ورود و رزرو نوبت")
        signInOnLoginScreen()
        assertBookingOn(day)
        // Goes back until the quick-slot section is visible again, calling back only while it is
        // not yet shown.
        until { (count(text("نوبت سریع")) > 0).also { if (!it) back() } }
        day = pickLaterDayAtTen()
        tap("رزرو ساعت ۱۰:۰۰")
        assertBookingOn(day)
    }

    @Test
    fun reviewPromptRatesTheSeededVisitSendsItFromTheDetailAndStaysAway() {
        val token = Backend.signIn()
        launch(token)
        see("نوبتتان چطور بود؟", "به «مطب دکتر سارا احمدی» امتیاز بدهید")
        tapIcon("۴ ستاره")
        dialogTap("ثبت نظر", closes = true)
        see("نظر شما ثبت شد")
        // Reads the visitor's own review of business 1 from the server to confirm the rating of 4
        // was stored.
        assertTrue("\"rating\":4" in Backend.call("GET", "reviews/business/1/mine/", token))
        scenario.close()
        launch(token)
        val started = SystemClock.uptimeMillis()
        // Waits 3 seconds of uptime after relaunch so a prompt that appears late would still be
        // caught.
        until { SystemClock.uptimeMillis() > started + 3_000 }
        assertEquals(0, count(text("نوبتتان چطور بود؟")))
    }

    /**
     * Day cards are the clickable nodes that carry a Selected property, which tells them apart
     * from other clickable nodes.
     */
    private val dayCard = SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected) and hasClickAction()
    /**
     * Each entry is the card's selected flag paired with its texts in order.
     */
    private fun days() = rule.onAllNodes(dayCard).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Selected] to it.config[SemanticsProperties.Text].map { t -> t.text } }
    private fun dayTexts(selected: Boolean) = days().filter { it.first == selected }.map { it.second }

    /** Picks the first open day after the one chosen, then its 10:00 slot; returns the day card's texts. */
    private fun pickLaterDayAtTen(): List<String> {
        var day = emptyList<String>()
        until {
            val strip = days()
            // Drops every card up to and including the selected one, then takes the first card not
            // marked closed; for example, with selected A, closed B and open C it picks C.
            day = strip.drop(strip.indexOfFirst { it.first } + 1).first { "تعطیل" !in it.second }.second
            // The loop ends only once exactly one card is selected, so the strip has settled
            // before its result is used.
            strip.count { it.first } == 1
        }
        // The card's second text is used as its tap target and later in the confirm text.
        tap(text(day[1]))
        until { dayTexts(true).single() == day }
        tap(text("۱۰:۰۰"))
        return day
    }

    private fun assertBookingOn(day: List<String>) {
        tap("ادامه")
        until { day in dayTexts(true) }
        // The block returns true once the enabled assertion passes, so the second tap only happens
        // on an enabled Continue button.
        until { rule.onAllNodes(text("ادامه") and hasClickAction()).onFirst().assertIsEnabled(); true }
        tap("ادامه")
        // The confirm step shows the card's second and third texts joined by a space.
        see(text("${day[1]} ${day[2]}"))
        see(text("۱۰:۰۰"))
    }
}
