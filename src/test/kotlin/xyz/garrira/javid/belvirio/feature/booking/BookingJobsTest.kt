/*
 * Exercises SMS-code login and the booking flow through the full app against the Backend server.
 * The first test has a malformed phone number and a wrong code rejected, registers with a name,
 * then signs out and logs in again from a business's book button, checking that this lands inside
 * booking rather than back on the business page. The second test picks a service, day and slot,
 * has that slot taken on the server just before submitting, recovers with the next slot, and pays
 * card to card with a picked receipt image.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.testing.AppTest
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.at
import xyz.garrira.javid.belvirio.testing.bookingDay
import xyz.garrira.javid.belvirio.testing.launchApp
import xyz.garrira.javid.belvirio.testing.openBusiness
import xyz.garrira.javid.belvirio.testing.pastSplash
import xyz.garrira.javid.belvirio.testing.pickImage
import xyz.garrira.javid.belvirio.testing.quietStart
import xyz.garrira.javid.belvirio.testing.see
import xyz.garrira.javid.belvirio.testing.seen
import xyz.garrira.javid.belvirio.testing.smsCode
import xyz.garrira.javid.belvirio.testing.tap
import xyz.garrira.javid.belvirio.testing.type

/** J25 login by SMS code and J26 booking, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class BookingJobsTest : AppTest() {
    @Before
    fun quiet() = quietStart()

    @Test
    fun loginFromTheProfileReturnsSignedInAndFromBookNowGoesOnIntoBooking() {
        launchApp(city = 301)
        rule.pastSplash()
        rule.tap("پروفایل")
        rule.tap("ورود یا ثبت‌نام")
        // This number is expected to fail the phone check, so the error text must appear before
        // any code is requested.
        rule.type("08123456789")
        rule.see("شماره موبایل درست نیست")
        val code = rule.smsCode("09350000001")
        // Builds a wrong code of the same length by adding one to each digit modulo 10 (for
        // example "1289" becomes "2390"), so it can never match the real code.
        rule.type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        rule.see("کد وارد شده نادرست است")
        rule.type(code)
        rule.see("خوش آمدید")
        rule.type("سارا")
        rule.tap("ثبت‌نام و ورود")
        rule.see("سارا")
        rule.see("خروج از حساب")

        rule.tap("خروج از حساب")
        rule.tap("خروج")
        rule.tap("کاوش")
        rule.openBusiness("آرایشگاه نقش جهان")
        rule.tap("ورود و رزرو نوبت")
        rule.type(rule.smsCode("09350000001"))
        // After login from the business page, booking should continue straight on: the booking
        // day's label is visible and the login-and-book button is gone.
        rule.see("ادامه")
        rule.see(bookingDay().second)
        assertTrue(!rule.seen("ورود و رزرو نوبت"))
    }

    @Test
    fun bookingPicksServiceDayAndSlotMeetsATakenSlotThenPaysByCardWithAReceipt() {
        val token = Backend.signIn()
        val app = launchApp(city = 101, token = token)
        rule.pastSplash()
        rule.openBusiness("مطب دکتر سارا احمدی")
        rule.tap("رزرو نوبت")
        rule.tap("ویزیت عمومی")
        rule.tap("ادامه")
        // bookingDay gives the date together with its on-screen label; the label selects the day
        // card, and the date feeds the server-side booking below.
        val (day, label) = bookingDay()
        rule.tap(label)
        rule.tap(toPersianDigits("09:00"))
        rule.tap("ادامه")
        rule.type("طبقه دوم")
        // Takes the 09:00 slot on the server after the app has selected it, so the submit meets a
        // conflict and the slot is marked as full.
        Backend.book(token, 1, day.at(9))
        rule.tap("ثبت نوبت")
        rule.see("این نوبت همین حالا گرفته شد", substring = true)
        rule.see(toPersianDigits("09:00") + "، پر شده")
        // The next half-hour slot is still free, so retrying with it reaches the deposit screen.
        rule.tap(toPersianDigits("09:30"))
        rule.tap("ادامه")
        rule.tap("ثبت نوبت")
        rule.see("مبلغ بیعانه: ۵۰٬۰۰۰ تومان")
        rule.tap("کارت به کارت")
        rule.tap("عکس رسید را اینجا انتخاب کنید")
        // pickImage hands a receipt image to the app's picker; without it the card payment could
        // not be submitted.
        app.pickImage()
        rule.tap("ثبت پرداخت")
        rule.see("واریز ثبت شد؛ با تایید مرکز قطعی می‌شود")
        rule.tap("نوبت‌های من")
        rule.see("در انتظار تایید واریز")
        rule.see("مطب دکتر سارا احمدی")
    }
}
