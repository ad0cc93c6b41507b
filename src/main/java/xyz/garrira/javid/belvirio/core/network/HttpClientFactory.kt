/*
 * Builds a Ktor OkHttp client that decodes JSON while skipping unknown fields, limits how long
 * calls may take, and prefixes a base URL so callers pass only relative paths.
 */
package xyz.garrira.javid.belvirio.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import xyz.garrira.javid.belvirio.core.utils.AppConfig

/** The app's one backend client: relative paths resolve against [AppConfig.baseUrl]. */
object HttpClientFactory {
    fun create(): HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            requestTimeoutMillis = 30_000
            socketTimeoutMillis = 30_000
        }
        // The trailing slash makes relative paths append to the base path instead of replacing its
        // last segment.
        defaultRequest { url("${AppConfig.baseUrl}/") }
    }
}
