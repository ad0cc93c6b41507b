// Stand-in for the app's backend (not the real server): the in-memory state and the rules it works by.
package xyz.garrira.javid.belvirio.stub

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Time zone the businesses' opening hours are in. */
val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")

/** A failed request: HTTP [status] with a Persian [message] for the app to show. */
class ApiError(val status: Int, override val message: String) : Exception(message)

@Serializable
class Seed(
    val platform: Platform,
    val version: Version,
    val otp: OtpRules,
    val insurances: List<JsonObject>,
    val businesses: List<JsonObject>,
    val visitors: List<SeedVisitor>,
    val appointments: List<SeedAppointment>,
    val reviews: List<SeedReview>,
    val promos: List<SeedPromo>,
    val stories: List<JsonObject>,
    val showcase: Map<String, JsonObject> = emptyMap(),
)

@Serializable
class Platform(val title: String, val subtitle: String, val logo: String)

@Serializable
class Version(
    val latestVersionCode: Int,
    val minVersionCode: Int,
    val updateUrl: String,
    val message: String,
)

@Serializable
class OtpRules(val expiresIn: Int, val maxSends: Int, val windowSeconds: Int)

@Serializable
class SeedVisitor(val id: Long, val phone: String, val fullName: String, val bio: String = "")

@Serializable
class SeedAppointment(
    val id: Long, val businessId: Long, val visitorId: Long,
    val daysAgo: Long, val time: String, val status: String,
)

@Serializable
class SeedReview(
    val id: Long, val businessId: Long, val visitorId: Long = 0, val visitorName: String,
    val rating: Int, val text: String, val daysAgo: Long,
)

@Serializable
class SeedPromo(
    val id: Long, val placement: String, val text: String, val actionLabel: String = "",
    val businessId: Long? = null, val linkUrl: String = "",
)

/** The fields of a seeded business the rules read; the rest of its JSON is passed through. */
@Serializable
class Biz(
    val id: Long,
    val title: String,
    val category: String,
    val group: String,
    val categoryDisplay: String = "",
    val cityCode: Int,
    val city: String = "",
    val neighborhood: String = "",
    val address: String = "",
    val services: List<String> = emptyList(),
    val latitude: Double,
    val longitude: Double,
    val isClaimed: Boolean = false,
    val bookingEnabled: Boolean = false,
    val workStartHour: Int = 9,
    val workStartMinute: Int = 0,
    val workEndHour: Int = 17,
    val workEndMinute: Int = 0,
    val closedWeekdays: List<Int> = emptyList(),
    val defaultServiceDuration: Int = 30,
    val depositMode: String? = null,
    val depositAmount: Int? = null,
    val acceptedPaymentMethods: List<String> = emptyList(),
    val onlineGatewayEnabled: Boolean = false,
    val cardNumber: String? = null,
    val cardOwnerName: String? = null,
    val insuranceSlugs: List<String> = emptyList(),
    val followersBase: Int = 0,
    val bookingRequestsBase: Int = 0,
)

class Visitor(val id: Long, val phone: String, var fullName: String, var bio: String) {
    var avatar: String? = null
}

class Appointment(
    val id: Long, val businessId: Long, val visitorId: Long, val at: Long, var status: String,
    val duration: Int, val createdAt: Long,
) {
    var description: String? = null
    var services: List<String> = emptyList()
    var paymentReference: String? = null
    var paymentReceipt: String? = null
    var depositMethod: String? = null
}

class Review(
    val id: Long, val businessId: Long, val visitorId: Long, var visitorName: String,
    var rating: Int, var text: String, val createdAt: Long,
) {
    var updatedAt: Long = createdAt
}

class Otp(val code: String, val expiresAt: Long)

/**
 * All the backend's state, seeded from `seed.json` at start. Every public member takes the lock of
 * this object, so requests run one at a time against it.
 */
class Store(seedJson: String, private val clock: () -> Long = System::currentTimeMillis) {
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json { ignoreUnknownKeys = true; namingStrategy = JsonNamingStrategy.SnakeCase }
    val seed: Seed = json.decodeFromString(seedJson)
    private val random = SecureRandom()
    private val started = clock()

    val businesses: List<Biz> = seed.businesses.map { json.decodeFromJsonElement(Biz.serializer(), it) }
    private val rawBusiness = seed.businesses.associateBy { it["id"].toString().toLong() }
    val visitors = seed.visitors.map { Visitor(it.id, it.phone, it.fullName, it.bio) }.toMutableList()
    val appointments = seed.appointments.map {
        val at = LocalDate.now(TEHRAN).minusDays(it.daysAgo).atTime(LocalTime.parse(it.time))
            .atZone(TEHRAN).toInstant().toEpochMilli()
        Appointment(it.id, it.businessId, it.visitorId, at, it.status, business(it.businessId).defaultServiceDuration, at)
    }.toMutableList()
    val reviews = seed.reviews.map {
        val author = visitors.firstOrNull { v -> v.id == it.visitorId }
        Review(it.id, it.businessId, it.visitorId, author?.fullName ?: it.visitorName, it.rating, it.text,
            started - it.daysAgo * DAY_MS)
    }.toMutableList()

    private val tokens = mutableMapOf<String, Long>()
    private val registerTokens = mutableMapOf<String, String>()
    private val otps = mutableMapOf<String, Otp>()
    private val otpSends = mutableMapOf<String, MutableList<Long>>()
    private val follows = mutableMapOf<Long, MutableSet<Long>>()
    private val bookingRequests = mutableMapOf<Long, MutableSet<String>>()
    val devices = mutableMapOf<String, JsonObject>()
    val reports = mutableListOf<JsonObject>()
    val payments = mutableMapOf<String, Long>()
    val media = mutableMapOf<String, ByteArray>()
    private var nextId = 1000L

    fun id(): Long = nextId++

    fun business(id: Long): Biz = businesses.firstOrNull { it.id == id } ?: throw ApiError(404, "کسب‌وکار پیدا نشد")

    // ---- auth ----------------------------------------------------------------------------------

    /** The visitor a token belongs to, or null when [token] is null; a token not issued here is 401. */
    @Synchronized
    fun visitorOrNull(token: String?): Visitor? {
        token ?: return null
        val id = tokens[token] ?: throw ApiError(401, "نشست شما منقضی شده است؛ دوباره وارد شوید")
        return visitors.first { it.id == id }
    }

    fun visitor(token: String?): Visitor =
        visitorOrNull(token ?: throw ApiError(401, "برای این کار وارد حساب خود شوید"))!!

    /** The last code sent to [phone] (the SMS stand-in also prints it). */
    @Synchronized
    fun lastCode(phone: String): String? = otps[phone]?.code

    @Synchronized
    fun sendOtp(phone: String): Int {
        if (!phone.matches(Regex("09\\d{9}"))) throw ApiError(400, "شماره موبایل معتبر نیست")
        val now = clock()
        val sends = otpSends.getOrPut(phone) { mutableListOf() }
        sends.removeAll { now - it > seed.otp.windowSeconds * 1000L }
        if (sends.size >= seed.otp.maxSends) {
            throw ApiError(429, "تعداد درخواست کد بیش از حد مجاز است؛ چند دقیقه بعد دوباره تلاش کنید")
        }
        sends += now
        val code = (random.nextInt(900_000) + 100_000).toString()
        otps[phone] = Otp(code, now + seed.otp.expiresIn * 1000L)
        println("[SMS stand-in] code for $phone: $code")
        return seed.otp.expiresIn
    }

    /** Checks the code; a registered visitor gets a token, a new phone a register token. */
    @Synchronized
    fun verifyOtp(phone: String, code: String): JsonObject {
        val otp = otps[phone] ?: throw ApiError(400, "ابتدا کد تایید را درخواست کنید")
        if (clock() > otp.expiresAt) throw ApiError(400, "کد تایید منقضی شده است؛ دوباره درخواست کنید")
        if (otp.code != code.trim()) throw ApiError(400, "کد وارد شده نادرست است")
        otps.remove(phone)
        val visitor = visitors.firstOrNull { it.phone == phone }
        return if (visitor != null) {
            buildJsonObject { put("is_registered", true); put("token", issueToken(visitor)) }
        } else {
            val registerToken = secret()
            registerTokens[registerToken] = phone
            buildJsonObject { put("is_registered", false); put("register_token", registerToken) }
        }
    }

    @Synchronized
    fun register(phone: String, registerToken: String, name: String): String {
        if (registerTokens[registerToken] != phone) throw ApiError(400, "مهلت ثبت‌نام تمام شده است؛ دوباره کد بگیرید")
        if (name.trim().length < 2) throw ApiError(400, "نام خود را وارد کنید")
        registerTokens.remove(registerToken)
        val visitor = visitors.firstOrNull { it.phone == phone }
            ?: Visitor(id(), phone, name.trim(), "").also { visitors += it }
        return issueToken(visitor)
    }

    private fun issueToken(visitor: Visitor): String = secret().also { tokens[it] = visitor.id }

    private fun secret(): String = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- businesses ----------------------------------------------------------------------------

    fun insurance(slug: String): JsonObject? = seed.insurances.firstOrNull { (it["slug"] as JsonPrimitive).content == slug }

    /** Reviews visible on a business, newest first. */
    fun reviewsOf(businessId: Long) = reviews.filter { it.businessId == businessId }.sortedByDescending { it.createdAt }

    private fun followersOf(id: Long) = follows.getOrPut(id) { mutableSetOf() }

    @Synchronized
    fun search(
        visitor: Visitor?, text: String?, group: String?, insurance: String?, lat: Double?, lng: Double?,
        radiusKm: Double?, cityCode: Int?, onlyClaimed: Boolean, sort: String?, page: Int, pageSize: Int,
        base: String,
    ): JsonObject {
        val words = text?.let(::normalize)?.split(' ')?.filter { it.isNotBlank() }.orEmpty()
        var found = businesses.filter { b ->
            val haystack = normalize(listOf(b.title, b.categoryDisplay, b.city, b.neighborhood, b.address)
                .plus(b.services).joinToString(" "))
            words.all { it in haystack } &&
                (group == null || b.group == group) &&
                (insurance == null || insurance in b.insuranceSlugs) &&
                (cityCode == null || cityCode == 0 || b.cityCode == cityCode) &&
                (!onlyClaimed || b.isClaimed) &&
                (radiusKm == null || lat == null || lng == null || distanceKm(lat, lng, b) <= radiusKm)
        }
        found = if (sort == "distance" && lat != null && lng != null) {
            found.sortedBy { distanceKm(lat, lng, it) }
        } else {
            found.sortedWith(compareByDescending<Biz> { it.isClaimed && it.bookingEnabled }
                .thenByDescending { b -> reviewsOf(b.id).map { it.rating }.average().takeIf { !it.isNaN() } ?: 0.0 }
                .thenByDescending { it.followersBase + followersOf(it.id).size }
                .thenBy { it.id })
        }
        return page(found, page, pageSize) { businessJson(it, visitor, lat, lng, base) }
    }

    /** The app's BusinessDto: the seeded keys over the defaults, with the live numbers filled in. */
    @Synchronized
    fun businessJson(b: Biz, visitor: Visitor?, lat: Double?, lng: Double?, base: String): JsonObject {
        val raw = rawBusiness.getValue(b.id)
        val out = LinkedHashMap<String, JsonElement>(BUSINESS_DEFAULTS)
        for ((key, value) in raw) if (key in BUSINESS_DEFAULTS) out[key] = value
        out["logo"] = JsonPrimitive(absolute(base, (raw["logo"] as? JsonPrimitive)?.content ?: "/media/logo/${b.id}.png"))
        out["payment_method"] = b.acceptedPaymentMethods.firstOrNull()?.let(::JsonPrimitive) ?: JsonNull
        out["created_at"] = JsonPrimitive(Instant.ofEpochMilli(started - 200 * DAY_MS + b.id * DAY_MS).toString())
        out["distance_km"] = if (lat != null && lng != null) {
            JsonPrimitive((distanceKm(lat, lng, b) * 100).roundToInt() / 100.0)
        } else JsonNull
        out["followers_count"] = JsonPrimitive(b.followersBase + followersOf(b.id).size)
        out["is_following"] = visitor?.let { JsonPrimitive(it.id in followersOf(b.id)) } ?: JsonNull
        out["online_booking_requests_count"] =
            JsonPrimitive(b.bookingRequestsBase + bookingRequests.getOrPut(b.id) { mutableSetOf() }.size)
        out["insurances"] = JsonArray(b.insuranceSlugs.mapNotNull { insurance(it)?.let { i -> insuranceJson(i, base) } })
        out["first_free_slot"] = firstFreeSlot(b)?.let(::JsonPrimitive) ?: JsonNull
        return JsonObject(out)
    }

    fun insuranceJson(i: JsonObject, base: String) =
        JsonObject(i + ("logo" to JsonPrimitive(absolute(base, (i["logo"] as JsonPrimitive).content))))

    @Synchronized
    fun following(visitor: Visitor, page: Int, pageSize: Int, base: String): JsonObject =
        page(businesses.filter { visitor.id in followersOf(it.id) }, page, pageSize) {
            businessJson(it, visitor, null, null, base)
        }

    @Synchronized
    fun setFollowing(visitor: Visitor, businessId: Long, follow: Boolean): JsonObject {
        val b = business(businessId)
        val set = followersOf(b.id)
        if (follow) set += visitor.id else set -= visitor.id
        return buildJsonObject {
            put("id", b.id); put("is_following", follow); put("followers_count", b.followersBase + set.size)
        }
    }

    /** Counts one online-booking request per device (or signed-in visitor when no device id is sent). */
    @Synchronized
    fun requestBooking(businessId: Long, requester: String): JsonObject {
        val b = business(businessId)
        if (b.isClaimed && b.bookingEnabled) throw ApiError(400, "این کسب‌وکار نوبت‌دهی آنلاین دارد")
        val set = bookingRequests.getOrPut(b.id) { mutableSetOf() }
        val already = !set.add(requester)
        return buildJsonObject {
            put("id", b.id)
            put("online_booking_requests_count", b.bookingRequestsBase + set.size)
            put("already_requested", already)
        }
    }

    // ---- slots and appointments ----------------------------------------------------------------

    private fun expireHolds() {
        val now = clock()
        appointments.filter { it.status == "LOCKED" && now - it.createdAt > HOLD_MS }.forEach { it.status = "CANCELLED" }
    }

    private fun isClosed(b: Biz, date: LocalDate) = (date.dayOfWeek.value - 1) in b.closedWeekdays

    /** Slot start times (ms) of [date] from the opening hours and the service duration. */
    private fun slotTimes(b: Biz, date: LocalDate): List<ZonedDateTime> {
        if (isClosed(b, date)) return emptyList()
        val open = date.atTime(b.workStartHour, b.workStartMinute).atZone(TEHRAN)
        val close = date.atTime(b.workEndHour, b.workEndMinute).atZone(TEHRAN)
        val step = b.defaultServiceDuration.coerceAtLeast(5).toLong()
        return generateSequence(open) { it.plusMinutes(step) }.takeWhile { !it.plusMinutes(step).isAfter(close) }.toList()
    }

    private fun isFree(b: Biz, start: Long): Boolean {
        val end = start + b.defaultServiceDuration * 60_000L
        return start > clock() && appointments.none {
            it.businessId == b.id && it.status !in FREEING_STATUSES && it.at < end && start < it.at + it.duration * 60_000L
        }
    }

    @Synchronized
    fun slots(businessId: Long, date: LocalDate): JsonObject {
        val b = business(businessId)
        expireHolds()
        return buildJsonObject {
            put("slots", JsonArray(slotTimes(b, date).map { t ->
                val ms = t.toInstant().toEpochMilli()
                buildJsonObject { put("time", "%02d:%02d".format(t.hour, t.minute)); put("timestamp", ms); put("available", isFree(b, ms)) }
            }))
            put("duration_minutes", b.defaultServiceDuration)
            put("date", date.toString())
            put("closed", isClosed(b, date))
        }
    }

    private fun firstFreeSlot(b: Biz): Long? {
        if (!b.isClaimed || !b.bookingEnabled) return null
        val today = LocalDate.now(TEHRAN)
        return (0L until 14L).asSequence().flatMap { slotTimes(b, today.plusDays(it)) }
            .map { it.toInstant().toEpochMilli() }.firstOrNull { isFree(b, it) }
    }

    @Synchronized
    fun book(visitor: Visitor, body: JsonObject): JsonObject {
        expireHolds()
        val b = business(body.long("business_id") ?: throw ApiError(400, "کسب‌وکار مشخص نشده است"))
        if (!b.isClaimed || !b.bookingEnabled) throw ApiError(400, "این کسب‌وکار نوبت آنلاین نمی‌دهد")
        val at = body.long("appointment_date") ?: throw ApiError(400, "زمان نوبت مشخص نشده است")
        val day = Instant.ofEpochMilli(at).atZone(TEHRAN).toLocalDate()
        if (slotTimes(b, day).none { it.toInstant().toEpochMilli() == at }) throw ApiError(400, "این زمان جزو نوبت‌های مرکز نیست")
        if (at <= clock()) throw ApiError(400, "زمان این نوبت گذشته است")
        if (!isFree(b, at)) throw ApiError(409, "این نوبت همین حالا گرفته شد؛ زمان دیگری انتخاب کنید")
        val requiresPayment = b.depositMode == "MANDATORY" && (b.depositAmount ?: 0) > 0
        val appointment = Appointment(id(), b.id, visitor.id, at, if (requiresPayment) "LOCKED" else "CONFIRMED",
            b.defaultServiceDuration, clock())
        appointment.description = body.str("description")
        appointment.services = (body["selected_services"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        appointments += appointment
        return buildJsonObject { put("id", appointment.id); put("requires_payment", requiresPayment) }
    }

    @Synchronized
    fun myAppointments(visitor: Visitor, pageSize: Int, base: String): JsonObject {
        expireHolds()
        val mine = appointments.filter { it.visitorId == visitor.id }.sortedByDescending { it.at }.take(pageSize)
        return buildJsonObject {
            put("results", JsonArray(mine.map { a ->
                val b = business(a.businessId)
                buildJsonObject {
                    put("id", a.id)
                    put("business", businessJson(b, visitor, null, null, base))
                    put("appointment_date", a.at)
                    put("status", a.status)
                    put("card_number", b.cardNumber)
                    put("card_owner_name", b.cardOwnerName)
                    put("description", a.description)
                    put("selected_services", JsonArray(a.services.map(::JsonPrimitive)))
                    put("payment_reference", a.paymentReference)
                    put("payment_receipt", a.paymentReceipt?.let { absolute(base, it) })
                    put("deposit_payment_method", a.depositMethod)
                }
            }))
        }
    }

    @Synchronized
    fun appointment(visitor: Visitor, id: Long): Appointment {
        expireHolds()
        return appointments.firstOrNull { it.id == id && it.visitorId == visitor.id } ?: throw ApiError(404, "نوبت پیدا نشد")
    }

    @Synchronized
    fun cancel(visitor: Visitor, id: Long): Long {
        val a = appointment(visitor, id)
        if (a.status !in CANCELLABLE_STATUSES) throw ApiError(400, "این نوبت دیگر قابل لغو نیست")
        a.status = "CANCELLED"
        return a.id
    }

    /** Records a deposit paid by card reference, receipt, cash or an online-link reference. */
    @Synchronized
    fun pay(visitor: Visitor, id: Long, method: String, reference: String, receipt: ByteArray?): Long {
        val a = appointment(visitor, id)
        if (a.status != "LOCKED") throw ApiError(400, "این نوبت منتظر پرداخت نیست")
        val b = business(a.businessId)
        if (method !in b.acceptedPaymentMethods) throw ApiError(400, "این روش پرداخت را مرکز نمی‌پذیرد")
        if (method != "CASH" && reference.isBlank() && receipt == null) throw ApiError(400, "شماره پیگیری یا تصویر فیش لازم است")
        a.paymentReference = reference.ifBlank { null }
        if (receipt != null) {
            val path = "/media/receipts/${a.id}-${id()}.jpg"
            media[path] = receipt
            a.paymentReceipt = path
        }
        a.depositMethod = if (method == "CASH") null else "CARD"
        a.status = if (method == "CASH") "PENDING_APPROVAL" else "PENDING_VERIFICATION"
        return a.id
    }

    /** Starts an online payment; the gateway stand-in never reports it paid, so it stays LOCKED. */
    @Synchronized
    fun payOnline(visitor: Visitor, id: Long, base: String): JsonObject {
        val a = appointment(visitor, id)
        if (a.status != "LOCKED") throw ApiError(400, "این نوبت منتظر پرداخت نیست")
        val b = business(a.businessId)
        if (!b.onlineGatewayEnabled) throw ApiError(400, "پرداخت آنلاین برای این مرکز فعال نیست")
        val track = secret().take(12)
        payments[track] = a.id
        return buildJsonObject { put("payment_url", "$base/gateway/$track/"); put("track_id", track) }
    }

    // ---- reviews -------------------------------------------------------------------------------

    @Synchronized
    fun summary(businessId: Long): JsonObject {
        business(businessId)
        val list = reviewsOf(businessId)
        val avg = if (list.isEmpty()) 0.0 else (list.map { it.rating }.average() * 10).roundToInt() / 10.0
        return buildJsonObject {
            put("avg", avg); put("count", list.size)
            put("histogram", buildJsonObject { for (r in 1..5) put("$r", list.count { it.rating == r }) })
        }
    }

    @Synchronized
    fun reviewPage(businessId: Long, page: Int, pageSize: Int, base: String): JsonObject {
        business(businessId)
        return page(reviewsOf(businessId), page, pageSize) { r ->
            buildJsonObject {
                put("id", r.id); put("rating", r.rating); put("text", r.text)
                put("created_at", Instant.ofEpochMilli(r.createdAt).toString())
                put("visitor_name", r.visitorName)
                put("visitor_avatar", visitors.firstOrNull { it.id == r.visitorId }?.avatar?.let { absolute(base, it) })
            }
        }
    }

    @Synchronized
    fun myReview(visitor: Visitor, businessId: Long): Review? =
        reviews.firstOrNull { it.businessId == business(businessId).id && it.visitorId == visitor.id }

    @Synchronized
    fun saveReview(visitor: Visitor, businessId: Long, body: JsonObject, create: Boolean): Review {
        val rating = body.long("rating")?.toInt() ?: 0
        val text = body.str("text").orEmpty()
        if (rating !in 1..5) throw ApiError(400, "امتیاز باید بین ۱ تا ۵ باشد")
        if (text.length > 1000) throw ApiError(400, "متن نظر طولانی است")
        val existing = myReview(visitor, businessId)
        val review = when {
            create && existing != null -> throw ApiError(409, "شما قبلاً برای این مرکز نظر داده‌اید")
            create -> Review(id(), businessId, visitor.id, visitor.fullName, rating, text, clock()).also { reviews += it }
            existing == null -> throw ApiError(404, "نظری از شما ثبت نشده است")
            else -> existing.also { it.rating = rating; it.text = text; it.updatedAt = clock() }
        }
        return review
    }

    @Synchronized
    fun deleteReview(visitor: Visitor, businessId: Long) {
        val review = myReview(visitor, businessId) ?: throw ApiError(404, "نظری از شما ثبت نشده است")
        reviews -= review
    }

    @Synchronized
    fun pendingReviews(visitor: Visitor, base: String): JsonArray = JsonArray(
        appointments.filter { it.visitorId == visitor.id && it.status == "COMPLETED" }
            .sortedByDescending { it.at }
            .filter { a -> reviews.none { it.businessId == a.businessId && it.visitorId == visitor.id } }
            .distinctBy { it.businessId }
            .map { a ->
                val b = business(a.businessId)
                buildJsonObject {
                    put("appointment_id", a.id); put("business_id", b.id); put("business_title", b.title)
                    put("business_logo", (businessJson(b, null, null, null, base)["logo"] as JsonPrimitive).content)
                }
            })

    // ---- stories -------------------------------------------------------------------------------

    private fun storiesOf(businessId: Long) = seed.stories.filter { it.long("business_id") == businessId }

    fun storyJson(s: JsonObject, base: String) = JsonObject(
        s.filterKeys { it != "business_id" } + ("image" to JsonPrimitive("$base/media/story/${s.long("id")}.png")) +
            (s.str("link_url")?.takeIf { it.startsWith("/") }?.let { mapOf("link_url" to JsonPrimitive(base + it)) } ?: emptyMap())
    )

    @Synchronized
    fun storyFeed(visitor: Visitor?, cityCode: Int?, base: String): JsonObject {
        val rings = mutableListOf<JsonObject>()
        if (storiesOf(0).isNotEmpty()) rings += buildJsonObject {
            put("business_id", 0); put("title", seed.platform.title); put("logo", absolute(base, seed.platform.logo))
            put("platform", true); put("followed", false)
        }
        rings += businesses.filter { storiesOf(it.id).isNotEmpty() && (cityCode == null || cityCode == 0 || it.cityCode == cityCode) }
            .sortedByDescending { visitor != null && visitor.id in followersOf(it.id) }
            .map { b ->
                buildJsonObject {
                    put("business_id", b.id); put("title", b.title)
                    put("logo", (businessJson(b, null, null, null, base)["logo"] as JsonPrimitive).content)
                    put("platform", false); put("followed", visitor != null && visitor.id in followersOf(b.id))
                }
            }
        return buildJsonObject { put("rings", JsonArray(rings)) }
    }

    @Synchronized
    fun activeStories(): JsonObject = buildJsonObject {
        put("business_ids", JsonArray(businesses.filter { storiesOf(it.id).isNotEmpty() }.map { JsonPrimitive(it.id) }))
    }

    @Synchronized
    fun businessStories(visitor: Visitor?, businessId: Long, base: String): JsonObject {
        val b = if (businessId == 0L) null else business(businessId)
        return buildJsonObject {
            put("business_id", businessId)
            put("title", b?.title ?: seed.platform.title)
            put("logo", if (b == null) absolute(base, seed.platform.logo) else (businessJson(b, null, null, null, base)["logo"] as JsonPrimitive).content)
            put("subtitle", b?.let { listOf(it.categoryDisplay, it.neighborhood).filter(String::isNotBlank).joinToString(" · ") } ?: seed.platform.subtitle)
            put("stories", JsonArray(storiesOf(businessId).map { storyJson(it, base) }))
            put("is_following", if (b != null && visitor != null) JsonPrimitive(visitor.id in followersOf(b.id)) else JsonNull)
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** One page (1-based) of [items] as `{count, next, results}`; next is the next page number. */
    private fun <T> page(items: List<T>, page: Int, pageSize: Int, map: (T) -> JsonElement): JsonObject {
        val size = pageSize.coerceIn(1, 100)
        val from = ((page.coerceAtLeast(1) - 1) * size).coerceAtMost(items.size)
        val to = (from + size).coerceAtMost(items.size)
        return buildJsonObject {
            put("count", items.size)
            put("next", if (to < items.size) JsonPrimitive(page.coerceAtLeast(1) + 1) else JsonNull)
            put("results", JsonArray(items.subList(from, to).map(map)))
        }
    }

    companion object {
        const val DAY_MS = 86_400_000L
        /** How long an unpaid booking holds its slot. */
        const val HOLD_MS = 15 * 60_000L
        val CANCELLABLE_STATUSES = setOf("LOCKED", "PENDING_APPROVAL", "PENDING_VERIFICATION", "WAITING", "CONFIRMED")
        /** Statuses whose appointment no longer takes its slot. */
        val FREEING_STATUSES = setOf("CANCELLED", "NO_SHOW")

        /** Every key of the app's BusinessDto with the value sent when the seed has none. */
        val BUSINESS_DEFAULTS: Map<String, JsonElement> = Json.parseToJsonElement(
            """{"id":0,"title":"","category":null,"category_display":null,"unique_code":null,"phone":null,
            "extra_phones":[],"social_links":{},"address":null,"logo":null,"default_service_duration":30,
            "work_start_hour":9,"work_start_minute":0,"work_end_hour":17,"work_end_minute":0,"closed_weekdays":[],
            "notification_enabled":false,"notification_types":[],"notification_minutes_before":0,"created_at":"",
            "allow_anonymous_view":true,"notify_owner_by_sms":false,"payment_method":null,
            "accepted_payment_methods":[],"max_appointments_per_hour":null,"deposit_mode":null,"deposit_amount":null,
            "merchant_id":null,"payment_link":null,"online_gateway_enabled":false,"card_number":null,
            "card_owner_name":null,"bio":null,"moderation_status":"APPROVED","moderation_status_display":null,
            "moderation_note":null,"moderation_submitted_at":null,"is_locked":false,"theme_color":null,
            "booking_enabled":false,"notice_enabled":false,"notice_message":null,"enable_reminder_sms":false,
            "reminder_delivery":"MANUAL","services":[],"allow_client_add_service":false,"latitude":null,
            "longitude":null,"location_approximate":false,"location_radius_m":null,"province":null,"city":null,
            "neighborhood":null,"is_claimed":false,"distance_km":null,"online_booking_requests_count":0,
            "followers_count":0,"is_following":null,"insurances":[],"first_free_slot":null,
            "first_visit_discount":null}"""
        ).jsonObject

        fun distanceKm(lat: Double, lng: Double, b: Biz): Double {
            val r = Math.toRadians(1.0)
            val a = sin((b.latitude - lat) * r / 2).pow(2) +
                cos(lat * r) * cos(b.latitude * r) * sin((b.longitude - lng) * r / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(a))
        }

        /** Lower case, Arabic yeh/kaf as Persian, zero-width non-joiners as spaces. */
        fun normalize(s: String) = s.lowercase().replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ')

        fun absolute(base: String, path: String) = if (path.startsWith("/")) base + path else path
    }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.long(key: String): Long? = str(key)?.toDoubleOrNull()?.toLong()
