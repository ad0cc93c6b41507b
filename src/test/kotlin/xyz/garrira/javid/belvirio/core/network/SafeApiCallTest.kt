/*
 * Checks how safeApiCall and extractErrorMessage turn HTTP outcomes into ApiResponse values, using
 * a fresh Ktor MockEngine client for each call. fetch issues one GET and maps the reply the way
 * the remote data sources do. A status of 400 or above becomes an Error built from the body text.
 * Otherwise the JSON envelope is decoded, and only status "success" with non-null data becomes
 * Success. Exceptions thrown by the handler surface inside safeApiCall, which is expected to map
 * them to fixed texts and codes, while cancellation must propagate.
 */
package xyz.garrira.javid.belvirio.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class SafeApiCallTest {

    @Serializable
    data class ItemDto(val id: Long)

    /**
     * ignoreUnknownKeys lets extra fields, such as "extra" in the first test, decode into ItemDto
     * without error. The 2 000 ms request timeout turns the 60 s delay in the failure test into a
     * timeout long before the handler's error line runs.
     */
    private fun client(handler: MockRequestHandler) = HttpClient(MockEngine(handler)) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(HttpTimeout) { requestTimeoutMillis = 2_000 }
    }

    /**
     * Every canned reply carries a JSON content type so ContentNegotiation will decode it; even an
     * empty body is labelled JSON.
     */
    private fun json(status: HttpStatusCode, body: String): MockRequestHandler = {
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
    }

    /** A list call mapped the way the remote data sources map theirs. */
    private fun fetch(handler: MockRequestHandler): ApiResponse<PaginatedResponseDto<ItemDto>> = runBlocking {
        val http = client(handler)
        safeApiCall {
            val response = http.get("client/items/")
            // The status is checked before decoding, so an error body that is not an envelope
            // (empty or HTML) never reaches body<>().
            if (response.status.value >= 400) {
                return@safeApiCall ApiResponse.Error(
                    response.bodyAsText().extractErrorMessage(response.status.value), response.status.value,
                )
            }
            val body = response.body<NetworkResponse<PaginatedResponseDto<ItemDto>>>()
            // Both conditions are needed. A success envelope with null data falls to the Error
            // branch, which takes the envelope's message or the generic text, plus the envelope's
            // code (204 in the first test).
            if (body.status == "success" && body.data != null) ApiResponse.Success(body.data)
            else ApiResponse.Error(body.message ?: getStringInternal(getGenericErrorResource()), body.code)
        }
    }

    @Test
    fun successEnvelopeDecodesThePageAndSuccessWithoutDataIsAnError() {
        val page = fetch(json(HttpStatusCode.OK,
            """{"status":"success","data":{"count":3,"next":2,"results":[{"id":7,"extra":1}]},"code":200}"""))
        // The page keeps count 3 and next 2, and the unknown key in the result item is dropped.
        assertEquals(ApiResponse.Success(PaginatedResponseDto(3, 2, listOf(ItemDto(7)))), page)

        assertEquals(ApiResponse.Error(genericErrorResource, 204),
            fetch(json(HttpStatusCode.OK, """{"status":"success","data":null,"code":204}""")))
    }

    @Test
    fun errorStatusTakesTheBodyMessageElseATextForTheStatus() {
        assertEquals(ApiResponse.Error("نوبت پر است", 409),
            fetch(json(HttpStatusCode.Conflict, """{"status":"error","message":"نوبت پر است","code":409}""")))
        // An empty 502 body has no message, so the expected text is the one chosen for that
        // status.
        assertEquals(ApiResponse.Error(serverConnectionFailedResource, 502), fetch(json(HttpStatusCode.BadGateway, "")))
        // A body that is not JSON is expected to give the generic text for a 404.
        assertEquals(genericErrorResource, extractErrorMessage("<html>not json</html>", 404))
    }

    @Test
    fun failuresWhileRequestingBecomeErrorsWithTheirCodes() {
        // The handler sleeps past the client's 2 000 ms timeout, and the result is expected to
        // carry code 408 with the timeout text.
        assertEquals(ApiResponse.Error(connectionTimeoutResource, 408), fetch { delay(60_000); error("late") })
        // Expected mapping: an unknown host gives code 0 with the no-internet text. A refused
        // connection and an SSL failure give 500 with their own texts. Any other exception gives
        // 500 with the generic text.
        assertEquals(ApiResponse.Error(noInternetResource, 0), fetch { throw UnknownHostException("api") })
        assertEquals(ApiResponse.Error(serverConnectionFailedResource, 500), fetch { throw ConnectException("refused") })
        assertEquals(ApiResponse.Error(sslErrorResource, 500), fetch { throw SSLException("handshake") })
        assertEquals(ApiResponse.Error(genericErrorResource, 500), fetch { throw IllegalStateException("x") })
        // Cancellation must leave fetch as the same exception with its message kept, so the
        // caller's coroutine can stop. Reaching fail means it was turned into a result.
        try {
            fetch { throw CancellationException("left") }
            fail("cancellation was swallowed")
        } catch (e: CancellationException) {
            assertEquals("left", e.message)
        }
    }
}
