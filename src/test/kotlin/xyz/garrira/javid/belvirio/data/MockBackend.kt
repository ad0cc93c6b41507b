/*
 * Shared helpers for the data-layer tests. mockClient builds a Ktor client on a MockEngine that
 * records each request in the caller's list and then answers through the given handler. json
 * labels a text reply as JSON, and bodyKeys reads the top-level keys of a request's JSON body.
 * Tests then inspect the recorded method, path, headers and body.
 */
package xyz.garrira.javid.belvirio.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** A client set up like the app's (relative paths, JSON) whose answers come from [handler]; every request lands in [requests]. */
internal fun mockClient(
    requests: MutableList<HttpRequestData>,
    handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
): HttpClient = HttpClient(MockEngine { request -> requests += request; handler(request) }) {
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    // A base URL lets relative paths such as "client/items/" resolve, so the recorded encodedPath
    // starts with a slash.
    defaultRequest { url("http://backend.test/") }
}

internal fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

/**
 * The cast requires the body to be TextContent, and jsonObject requires the text to be a JSON
 * object; other bodies throw.
 */
internal fun HttpRequestData.bodyKeys(): Set<String> =
    Json.parseToJsonElement((body as TextContent).text).jsonObject.keys
