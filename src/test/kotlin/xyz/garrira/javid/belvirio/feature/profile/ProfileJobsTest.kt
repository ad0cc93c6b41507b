package xyz.garrira.javid.belvirio.feature.profile

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.testing.AppTest
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.launchApp
import xyz.garrira.javid.belvirio.testing.pastSplash
import xyz.garrira.javid.belvirio.testing.pickImage
import xyz.garrira.javid.belvirio.testing.quietStart
import xyz.garrira.javid.belvirio.testing.see
import xyz.garrira.javid.belvirio.testing.seen
import xyz.garrira.javid.belvirio.testing.tap
import xyz.garrira.javid.belvirio.testing.type

/** J29 profile, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileJobsTest : AppTest() {
    @Test
    fun profileCountsEditsNameAndBioSetsAndRemovesTheAvatarPicksInsuranceFollowsALinkAndSignsOut() {
        quietStart()
        runBlocking { PreferencesManager.toggleSavedBusiness(1) }
        val app = launchApp(city = 101, token = Backend.signIn())
        rule.pastSplash()
        rule.tap("پروفایل")
        rule.see("مریم حسینی")
        rule.see("۴")
        rule.see("۱")

        rule.tap("ویرایش پروفایل")
        rule.type("ع")
        rule.tap("ذخیره")
        assertTrue(rule.seen("ذخیره") && rule.seen("مریم حسینی"))
        rule.type("  سارا   احمدی ")
        rule.type("کوهنورد", index = 1)
        rule.tap("ذخیره")
        rule.see("کوهنورد")
        rule.see("سارا احمدی")

        rule.tap("تغییر عکس")
        app.pickImage()
        rule.see("برش عکس پروفایل")
        rule.tap("تایید و برش")
        rule.tap("حذف عکس")
        rule.waitUntil(15_000) { !rule.seen("حذف عکس") }

        rule.tap("بیمهٔ من")
        rule.tap("بیمه دی")
        rule.see("بیمه دی")
        rule.tap("نشان‌شده‌ها", first = true)
        rule.see("۱ مرکز")
        rule.tap("پروفایل")
        rule.tap("خروج از حساب")
        rule.tap("خروج")
        rule.see("با ورود، نوبت‌ها و پروفایل خود را ببینید")
    }
}
