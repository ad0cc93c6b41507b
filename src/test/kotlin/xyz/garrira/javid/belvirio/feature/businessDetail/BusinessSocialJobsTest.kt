package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.garrira.javid.belvirio.testing.Backend

/** J18 follow and Following, J22 reviews, J23 report and online-booking request, J24 quick slot. */
class BusinessSocialJobsTest : DetailJobTest() {
    @Test
    fun followAsksToSignInThenCountsAndTheBusinessIsInFollowing() {
        launch()
        open("کلینیک دندان‌پزشکی لبخند")
        see(text("۱۲۰"))
        tap("دنبال کردن")
        signInOnLoginScreen()
        tap("دنبال کردن")
        see(text("دنبال می‌کنید"))
        see(text("۱۲۱"))
        back()
        tap("پروفایل")
        tap("دنبال‌شده‌ها")
        see("۱ صفحه", "کلینیک دندان‌پزشکی لبخند")
    }

    @Test
    fun reviewsPageWriteEditDeleteMineAndReportAnother() {
        launch(Backend.signIn())
        open("آرایشگاه بانو مهسا")
        see("۱۱ نظر")
        assertEquals(0, count(text("کمی دیر شروع شد.")))
        tap("نظرهای بیشتر")
        see("کمی دیر شروع شد.")
        until { count(text("نظرهای بیشتر")) == 0 }

        tap("ثبت نظر")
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
        while (count(text("نوبت سریع")) == 0) back()
        day = pickLaterDayAtTen()
        tap("رزرو ساعت ۱۰:۰۰")
        assertBookingOn(day)
    }

    private val dayCard = SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected) and hasClickAction()
    private fun dayTexts(selected: Boolean) = rule.onAllNodes(dayCard).fetchSemanticsNodes()
        .filter { it.config[SemanticsProperties.Selected] == selected }.map { it.config[SemanticsProperties.Text].map { t -> t.text } }

    /** Picks the first open day after the one chosen, then its 10:00 slot; returns the day card's texts. */
    private fun pickLaterDayAtTen(): List<String> {
        until { dayTexts(true).size == 1 }
        val chosen = dayTexts(true).single()
        val day = dayTexts(false).first { "تعطیل" !in it && it[1] > chosen[1] }
        tap(text(day[1]))
        until { dayTexts(true).single() == day }
        tap(text("۱۰:۰۰"))
        return day
    }

    private fun assertBookingOn(day: List<String>) {
        tap("ادامه")
        until { day in dayTexts(true) }
        rule.onAllNodes(text("ادامه") and hasClickAction()).onFirst().assertIsEnabled()
        tap("ادامه")
        see(text("${day[1]} ${day[2]}"))
        see(text("۱۰:۰۰"))
    }
}
