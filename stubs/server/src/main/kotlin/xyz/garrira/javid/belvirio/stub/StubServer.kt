// Stand-in for the app's backend (not the real server): a Ktor CIO server on 127.0.0.1 serving the
// REST calls the app makes, in the app's envelope, from in-memory state seeded by seed.json.
package xyz.garrira.javid.belvirio.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate

/** Starts and stops the stand-in backend, in-process (tests) or as a program ([main]). */
object StubServer {
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null
    private var store: Store? = null

    /** Starts a fresh server (state re-seeded) on [port] (0 = a free one); returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        val state = Store(StubServer::class.java.getResource("/seed.json")!!.readText())
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { module(state) }
        engine.start(wait = false)
        server = engine
        store = state
        val actual = runBlocking { engine.engine.resolvedConnectors().first().port }
        return "http://127.0.0.1:$actual"
    }

    @Synchronized
    fun stop() {
        server?.stop(100, 1000)
        server = null
        store = null
    }

    /** The last login code sent to [phone] (what the SMS stand-in printed). */
    fun lastCode(phone: String): String? = store?.lastCode(phone)

    /** The ids of the devices registered for push (what the app sent to auth/devices/register/). */
    fun deviceIds(): Set<String> = store?.let { synchronized(it) { it.devices.keys.toSet() } }.orEmpty()

    /** Port from the first argument, else env BELVIRIO_STUB_PORT, else 8080. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt() ?: System.getenv("BELVIRIO_STUB_PORT")?.toInt() ?: 8080
        val base = start(port)
        println("Stand-in backend listening on $base (run the app with -Dbelvirio.baseUrl=$base)")
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        Thread.currentThread().join()
    }
}

private val json = Json { ignoreUnknownKeys = true; explicitNulls = true }

/** One request: the call, the store and the parsed bits every handler needs. */
private class Ctx(val call: ApplicationCall, val store: Store) {
    val base = "http://" + (call.request.headers[HttpHeaders.Host] ?: "127.0.0.1")
    val token: String? = call.request.headers[HttpHeaders.Authorization]
        ?.split(' ', limit = 2)?.takeIf { it.size == 2 && it[0] in setOf("Visitor", "Bearer") }?.get(1)?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun visitor() = store.visitor(token)
    fun visitorOrNull() = store.visitorOrNull(token)
    fun q(name: String): String? = call.request.queryParameters[name]?.takeIf { it.isNotBlank() }
    fun qInt(name: String, default: Int) = q(name)?.toIntOrNull() ?: default
    fun qDouble(name: String) = q(name)?.toDoubleOrNull()
    fun id(name: String = "id"): Long = call.parameters[name]?.toLongOrNull() ?: throw ApiError(404, "پیدا نشد")
    suspend fun body(): JsonObject = try {
        json.parseToJsonElement(call.receiveText()).jsonObject
    } catch (e: IllegalArgumentException) {
        throw ApiError(400, "درخواست نامعتبر است")
    }
}

/** A route answering `{status:"success", data}` or, on [ApiError], `{status:"error", message, code}`. */
private fun Route.api(method: HttpMethod, path: String, store: Store, handler: suspend Ctx.() -> JsonElement?) {
    route(path, method) {
        handle {
            val (status, body) = try {
                HttpStatusCode.OK to envelope("success", Ctx(call, store).handler(), null, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                HttpStatusCode.fromValue(e.status) to envelope("error", null, e.message, e.status)
            } catch (e: Exception) {
                System.err.println("[stand-in backend] ${call.request.local.uri}: $e")
                HttpStatusCode.BadRequest to envelope("error", null, "درخواست نامعتبر است", 400)
            }
            call.respond(status, body)
        }
    }
}

private fun envelope(status: String, data: JsonElement?, message: String?, code: Int?) = buildJsonObject {
    put("status", status); put("data", data ?: JsonNull); put("message", message); put("code", code)
}

private fun Application.module(store: Store) {
    install(ContentNegotiation) { json(json) }
    install(IgnoreTrailingSlash)
    routing {
        get("/") { call.respondText("Stand-in for the app's backend. API under /client/.") }
        get("/media/{path...}") {
            val path = "/media/" + call.parameters.getAll("path").orEmpty().joinToString("/")
            val uploaded = synchronized(store) { store.media[path] }
            // Media paths never uploaded here answer with a generated PNG placeholder (96 px for
            // logo or insurance paths, else 256) instead of a stored file, and map tiles likewise
            // get one grid placeholder for every z, x and y, unlike a real media or tile server,
            // which serves the actual image.
            if (uploaded != null) call.respondBytes(uploaded, ContentType.Image.JPEG)
            else call.respondBytes(Png.placeholder(path, if ("/logo/" in path || "/insurance/" in path) 96 else 256), ContentType.Image.PNG)
        }
        get("/tiles/{z}/{x}/{y}.png") { call.respondBytes(Png.placeholder("tile", 256, grid = true), ContentType.Image.PNG) }
        get("/gateway/{track}/") {
            // Any track id found in payments gets the same static page, which takes no payment
            // details and never redirects back to the app, unlike a real payment gateway, so no
            // payment ever completes through this route.
            val known = synchronized(store) { call.parameters["track"] in store.payments }
            call.respondText(
                if (known) "<html><body dir=rtl><h3>درگاه پرداخت آزمایشی</h3><p>این درگاه جایگزین است و پرداختی انجام نمی‌دهد.</p></body></html>"
                else "<html><body dir=rtl>تراکنش پیدا نشد</body></html>",
                ContentType.Text.Html, if (known) HttpStatusCode.OK else HttpStatusCode.NotFound,
            )
        }
        route("/client") {
            auth(store)
            businesses(store)
            appointments(store)
            reviews(store)
            stories(store)
            api(HttpMethod.Get, "promos/", store) {
                val placement = q("placement") ?: throw ApiError(400, "محل نمایش مشخص نشده است")
                buildJsonObject {
                    put("promos", JsonArray(store.seed.promos.filter { it.placement == placement }.map { p ->
                        buildJsonObject {
                            put("id", p.id); put("text", p.text); put("action_label", p.actionLabel)
                            put("business_id", p.businessId); put("link_url", Store.absolute(base, p.linkUrl))
                        }
                    }))
                }
            }
            api(HttpMethod.Post, "app/version/", store) {
                val code = body().long("version_code") ?: throw ApiError(400, "کد نسخه لازم است")
                val v = store.seed.version
                val latest = System.getProperty("belvirio.stub.latestVersionCode")?.toInt() ?: v.latestVersionCode
                buildJsonObject {
                    put("latest_version_code", latest); put("min_version_code", v.minVersionCode)
                    put("force_update", code < v.minVersionCode)
                    put("update_url", if (code < latest) Store.absolute(base, v.updateUrl) else null)
                    put("message", if (code < latest) v.message else null)
                }
            }
        }
    }
}

private fun Route.auth(store: Store) {
    api(HttpMethod.Post, "auth/otp/send/", store) {
        val expires = store.sendOtp(body().str("phone").orEmpty())
        buildJsonObject { put("expires_in", expires) }
    }
    api(HttpMethod.Post, "auth/otp/verify/", store) {
        val b = body()
        store.verifyOtp(b.str("phone").orEmpty(), b.str("code").orEmpty())
    }
    api(HttpMethod.Post, "auth/register/", store) {
        val b = body()
        buildJsonObject { put("token", store.register(b.str("phone").orEmpty(), b.str("register_token").orEmpty(), b.str("name").orEmpty())) }
    }
    api(HttpMethod.Get, "auth/me/", store) { me(visitor()) }
    api(HttpMethod.Patch, "auth/me/", store) {
        val v = visitor()
        val b = body()
        val name = b.str("full_name")?.trim()
        val bio = b.str("bio")
        if (name != null && name.length < 2) throw ApiError(400, "نام باید دست کم دو حرف باشد")
        if (bio != null && bio.length > 150) throw ApiError(400, "معرفی حداکثر ۱۵۰ حرف است")
        synchronized(store) { name?.let { v.fullName = it }; bio?.let { v.bio = it } }
        me(v)
    }
    api(HttpMethod.Post, "auth/me/avatar/", store) {
        val v = visitor()
        val bytes = upload("avatar")?.second ?: throw ApiError(400, "تصویری فرستاده نشد")
        synchronized(store) {
            val path = "/media/avatars/${v.id}-${store.id()}.jpg"
            store.media[path] = bytes
            v.avatar = path
        }
        me(v)
    }
    api(HttpMethod.Delete, "auth/me/avatar/", store) {
        val v = visitor()
        synchronized(store) { v.avatar = null }
        me(v)
    }
    api(HttpMethod.Post, "auth/devices/register/", store) {
        visitor()
        val b = body()
        val device = b.str("device_id") ?: throw ApiError(400, "شناسه دستگاه لازم است")
        synchronized(store) { store.devices[device] = JsonObject(b + ("visitor_token" to JsonPrimitive(token))) }
        null
    }
    api(HttpMethod.Post, "auth/devices/unregister/", store) {
        visitor()
        val device = body().str("device_id") ?: throw ApiError(400, "شناسه دستگاه لازم است")
        synchronized(store) { store.devices.remove(device) }
        null
    }
}

private fun Ctx.me(v: Visitor) = buildJsonObject {
    put("id", v.id); put("full_name", v.fullName); put("phone_number", v.phone)
    put("avatar", v.avatar?.let { Store.absolute(base, it) }); put("bio", v.bio)
}

/** Form fields of a multipart body plus the bytes of the part named [filePart]. */
private suspend fun Ctx.upload(filePart: String): Pair<Map<String, String>, ByteArray>? {
    val fields = mutableMapOf<String, String>()
    var bytes: ByteArray? = null
    call.receiveMultipart(formFieldLimit = 20L * 1024 * 1024).forEachPart { part ->
        when {
            part is PartData.FileItem && part.name == filePart -> bytes = part.provider().toByteArray()
            part is PartData.FormItem && part.name == filePart -> bytes = part.value.toByteArray(Charsets.ISO_8859_1)
            part is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
        }
        part.dispose()
    }
    return bytes?.let { fields to it }
}

private fun Route.businesses(store: Store) {
    api(HttpMethod.Get, "businesses/", store) {
        store.search(
            visitorOrNull(), q("search"), q("category"), q("insurance"), qDouble("lat"), qDouble("lng"),
            qDouble("radius_km"), q("city_code")?.toIntOrNull(), q("only_claimed") == "true", q("sort"),
            qInt("page", 1), qInt("page_size", 30), base,
        )
    }
    api(HttpMethod.Get, "businesses/insurances/", store) { JsonArray(store.seed.insurances.map { store.insuranceJson(it, base) }) }
    api(HttpMethod.Get, "businesses/following/", store) { store.following(visitor(), qInt("page", 1), qInt("page_size", 30), base) }
    api(HttpMethod.Get, "businesses/{id}/", store) {
        store.businessJson(store.business(id()), visitorOrNull(), qDouble("lat"), qDouble("lng"), base)
    }
    api(HttpMethod.Post, "businesses/{id}/request-booking/", store) {
        val v = visitorOrNull()
        val requester = call.request.headers["X-Device-Id"]?.let { "device:$it" }
            ?: v?.let { "visitor:${it.id}" } ?: "address:${call.request.local.remoteAddress}"
        store.requestBooking(id(), requester)
    }
    api(HttpMethod.Post, "businesses/{id}/follow/", store) { store.setFollowing(visitor(), id(), true) }
    api(HttpMethod.Delete, "businesses/{id}/follow/", store) { store.setFollowing(visitor(), id(), false) }
    api(HttpMethod.Post, "businesses/{id}/report/", store) {
        val b = store.business(id())
        val body = body()
        if (body.str("reason").isNullOrBlank()) throw ApiError(400, "دلیل گزارش را انتخاب کنید")
        synchronized(store) { store.reports += JsonObject(body + ("business_id" to JsonPrimitive(b.id))) }
        null
    }
    api(HttpMethod.Get, "businesses/{id}/showcase/", store) {
        val b = store.business(id())
        val seeded = store.seed.showcase["${b.id}"]
        fun items(key: String) = (seeded?.get(key) as? JsonArray).orEmpty().mapIndexed { i, item ->
            val image = "$base/media/$key/${b.id}-${i + 1}.png"
            JsonObject((item as JsonObject) + mapOf("id" to JsonPrimitive(b.id * 100 + i + 1),
                "image" to JsonPrimitive(image), "thumbnail" to JsonPrimitive(image), "order" to JsonPrimitive(i)))
        }
        buildJsonObject { put("portfolio", JsonArray(items("portfolio"))); put("certificates", JsonArray(items("certificates"))) }
    }
}

private fun Route.appointments(store: Store) {
    api(HttpMethod.Get, "appointments/{id}/available-slots/", store) {
        val date = q("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: throw ApiError(400, "تاریخ نامعتبر است")
        store.slots(id(), date)
    }
    api(HttpMethod.Post, "appointments/", store) {
        val v = visitor()
        val b = body()
        store.book(v, b)
    }
    api(HttpMethod.Get, "appointments/", store) { store.myAppointments(visitor(), qInt("page_size", 50), base) }
    api(HttpMethod.Post, "appointments/{id}/cancel/", store) {
        buildJsonObject { put("id", store.cancel(visitor(), id())) }
    }
    api(HttpMethod.Post, "appointments/{id}/pay/", store) {
        val v = visitor()
        val multipart = call.request.headers[HttpHeaders.ContentType]?.startsWith("multipart/") == true
        val (fields, receipt) = if (multipart) {
            upload("payment_receipt") ?: throw ApiError(400, "تصویر فیش فرستاده نشد")
        } else {
            body().let { b -> mapOf("method" to b.str("method").orEmpty(), "payment_reference" to b.str("payment_reference").orEmpty()) } to null
        }
        val paid = store.pay(v, id(), fields["method"].orEmpty(), fields["payment_reference"].orEmpty(), receipt)
        buildJsonObject { put("id", paid) }
    }
    api(HttpMethod.Post, "appointments/{id}/pay/online/", store) { store.payOnline(visitor(), id(), base) }
}

private fun Route.reviews(store: Store) {
    fun myReviewJson(r: Review) = buildJsonObject {
        put("id", r.id); put("business_id", r.businessId); put("rating", r.rating); put("text", r.text)
        put("created_at", Instant.ofEpochMilli(r.createdAt).toString()); put("updated_at", Instant.ofEpochMilli(r.updatedAt).toString())
    }
    api(HttpMethod.Get, "reviews/pending/", store) { store.pendingReviews(visitor(), base) }
    api(HttpMethod.Get, "reviews/business/{id}/summary/", store) { store.summary(id()) }
    api(HttpMethod.Get, "reviews/business/{id}/", store) { store.reviewPage(id(), qInt("page", 1), qInt("page_size", 10), base) }
    api(HttpMethod.Get, "reviews/business/{id}/mine/", store) {
        myReviewJson(store.myReview(visitor(), id()) ?: throw ApiError(404, "نظری از شما ثبت نشده است"))
    }
    api(HttpMethod.Post, "reviews/business/{id}/mine/", store) { myReviewJson(store.saveReview(visitor(), id(), body(), create = true)) }
    api(HttpMethod.Put, "reviews/business/{id}/mine/", store) { myReviewJson(store.saveReview(visitor(), id(), body(), create = false)) }
    api(HttpMethod.Delete, "reviews/business/{id}/mine/", store) { store.deleteReview(visitor(), id()); null }
    api(HttpMethod.Post, "reviews/{id}/report/", store) {
        val reviewId = id()
        val body = body()
        synchronized(store) {
            if (store.reviews.none { it.id == reviewId }) throw ApiError(404, "نظر پیدا نشد")
            store.reports += JsonObject(body + ("review_id" to JsonPrimitive(reviewId)))
        }
        null
    }
}

private fun Route.stories(store: Store) {
    // An unknown token only drops the personal parts of the stories, it is not an error.
    fun Ctx.viewer() = runCatching { visitorOrNull() }.getOrNull()
    api(HttpMethod.Get, "stories/feed/", store) { store.storyFeed(viewer(), q("city_code")?.toIntOrNull(), base) }
    api(HttpMethod.Get, "stories/active/", store) { store.activeStories() }
    api(HttpMethod.Get, "stories/platform/", store) { store.businessStories(null, 0, base) }
    api(HttpMethod.Get, "stories/business/{id}/", store) { store.businessStories(viewer(), id(), base) }
}
