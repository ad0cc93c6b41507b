package xyz.garrira.javid.belvirio.testing

import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import xyz.garrira.javid.belvirio.MainActivity
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.stub.StubServer
import java.net.HttpURLConnection
import java.net.URI
import java.util.TimeZone

/**
 * The backend stand-in for the app under test. AppConfig and MapTiles read its address once per JVM, so
 * every test of the JVM uses one port: the first start takes a free one, later starts re-seed it there.
 * Times are read in Asia/Tehran, the zone the stand-in builds hours and slots in.
 */
object Backend {
    private const val PORT = "belvirio.stub.port"

    lateinit var baseUrl: String
        private set

    /** Starts (or re-seeds) the stand-in and points the app at it; returns its base URL. */
    fun start(): String {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
        baseUrl = StubServer.start(System.getProperty(PORT)?.toInt() ?: 0)
        System.setProperty(PORT, baseUrl.substringAfterLast(':'))
        System.setProperty("belvirio.baseUrl", baseUrl)
        System.setProperty("belvirio.tileUrl", "$baseUrl/tiles/{z}/{x}/{y}.png")
        return baseUrl
    }

    /** A visitor token for the registered [phone], got from the stand-in as the login does. */
    fun signIn(phone: String = "09121234567"): String {
        post("auth/otp/send/", """{"phone":"$phone"}""")
        val verified = post("auth/otp/verify/", """{"phone":"$phone","code":"${StubServer.lastCode(phone)}"}""")
        return Regex("\"token\":\"(\\w+)\"").find(verified)!!.groupValues[1]
    }

    /** Books [at] (ms) at [businessId] for the visitor of [token] on the stand-in, as another app would; returns the answer. */
    fun book(token: String, businessId: Long, at: Long): String =
        post("appointments/", """{"business_id":$businessId,"appointment_date":$at,"source":"APP"}""", token)

    private fun post(path: String, json: String, token: String? = null): String =
        call("POST", path, token, json.toByteArray())

    /**
     * A call on the stand-in as another device or visitor would make it ([body] sent as [contentType]);
     * checks it succeeded and returns its answer.
     */
    fun call(
        method: String,
        path: String,
        token: String?,
        body: ByteArray? = null,
        contentType: String = "application/json",
    ): String {
        val connection = URI("$baseUrl/client/$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Visitor $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
        }
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "$method $path: ${connection.responseCode}" }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}

/**
 * Opens the app as a person does (BelviRioApp, then MainActivity), with what an earlier use left stored:
 * the welcome seen, a chosen [city], a visitor [token].
 */
fun launchApp(welcomeSeen: Boolean = true, city: Int? = null, token: String? = null): ActivityScenario<MainActivity> {
    runBlocking {
        if (welcomeSeen) PreferencesManager.setWelcomeSeen()
        city?.let { PreferencesManager.selectCity(it) }
        token?.let { PreferencesManager.setVisitorToken(it) }
    }
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Closes the apps the test opened, as the end of the process would, so none of their work (a view model's
 * calls, a 401 that clears the stored token) runs on into the next test. ManifestProvidersTestRunner calls it.
 */
fun closeApps() {
    launched.forEach { runCatching { it.close() } }
    launched.clear()
}
