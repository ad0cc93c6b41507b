/*
 * Sends device registration and unregistration POST requests authorized by the visitor token, and
 * turns HTTP, decoding and network failures into an ApiResponse rather than throwing. Each method
 * first reads the token through the injected lambda, which defaults to the stored preference, and
 * returns a 401 error without any request when it is null. Responses with status 400 or higher
 * become errors built from the raw body. Other responses are decoded as a NetworkResponse
 * envelope, and its status string decides success. Exceptions map to localized messages with fixed
 * codes, while coroutine cancellation is rethrown.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.device

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.connectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.genericErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.noInternetResource
import xyz.garrira.javid.belvirio.core.network.serverConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.sslErrorResource
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import kotlin.coroutines.cancellation.CancellationException

/**
 * Calls the device registration and unregistration endpoints on behalf of
 * the signed-in visitor.
 */
class DeviceApiService(
    private val httpClient: HttpClient,
    private val visitorToken: () -> String? = { PreferencesManager.getVisitorToken() },
) {

    // Returns Success only when the server replies below 400 and its envelope says "success";
    // every other outcome, apart from cancellation, comes back as ApiResponse.Error with a message
    // and a code.
    suspend fun register(body: RegisterDeviceRequestDto): ApiResponse<Unit> {
        // Without a visitor token there is nobody to register the device for.
        val token = visitorToken() ?: return ApiResponse.Error("not signed in", 401)
        return try {
            // The token goes in the Authorization header under the Visitor scheme, and the DTO is
            // sent as a JSON body.
            val response = httpClient.post("client/auth/devices/register/") {
                header(HttpHeaders.Authorization, "Visitor $token")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // Checking the status here covers clients that do not throw on error statuses. When a
            // client does throw, a 4xx arrives as ClientRequestException below instead, and both
            // paths build the same error.
            return if (response.status.value >= 400) {
                // Reading the body can itself fail. An empty string is used instead, so the error
                // still carries the real status code.
                val errorBody = try {
                    response.body<String>()
                } catch (ex: Exception) {
                    ""
                }
                ApiResponse.Error(
                    errorBody.extractErrorMessage(response.status.value),
                    response.status.value
                )
            } else {
                // A body that fails to decode throws, and the generic branch below reports it with
                // code 500. For example, {"status":"success","data":null} yields Success(Unit) via
                // the second branch. A non-success envelope without a message gets the generic
                // text and the envelope's own code.
                val envelope = response.body<NetworkResponse<Unit>>()
                if (envelope.status == "success" && envelope.data != null) ApiResponse.Success(envelope.data)
                else if (envelope.status == "success") ApiResponse.Success(Unit)
                else ApiResponse.Error(
                    envelope.message ?: getStringInternal(genericErrorResource), envelope.code
                )
            }
        } catch (e: ClientRequestException) {
            // This is the same fallback as the status check above, applied to the response carried
            // by the exception.
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(errorBody.extractErrorMessage(e.response.status.value), e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // A resolution failure thrown directly maps to code 0. The same failure arriving
            // wrapped in another exception is matched by message below and gets code 500.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            // This must stay ahead of the catch-all Exception branch. Otherwise cancellation would
            // be swallowed and reported as a generic error, and the coroutine would not stop.
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // Classifies the remaining exceptions by case-insensitive substrings of their message,
            // tested top to bottom, so the first match wins. For example, "Connect timed out"
            // skips the first two branches and lands on timeout. A null message becomes "" and
            // falls through to the generic error.
            when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(noInternetResource), 500)

                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(serverConnectionFailedResource), 500)

                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(connectionTimeoutResource), 500)

                msg.contains("SSLException", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(sslErrorResource), 500)

                else -> ApiResponse.Error(getStringInternal(genericErrorResource), 500)
            }
        }
    }

    // Mirrors register step for step apart from the endpoint and request type, so the same server
    // outcome gives the same ApiResponse from either method.
    suspend fun unregister(body: UnregisterDeviceRequestDto): ApiResponse<Unit> {
        // With no visitor token, returns 401 before any request is made.
        val token = visitorToken() ?: return ApiResponse.Error("not signed in", 401)
        return try {
            val response = httpClient.post("client/auth/devices/unregister/") {
                header(HttpHeaders.Authorization, "Visitor $token")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // As in register, a status of 400 or higher skips envelope decoding.
            return if (response.status.value >= 400) {
                val errorBody = try {
                    response.body<String>()
                } catch (ex: Exception) {
                    ""
                }
                ApiResponse.Error(
                    errorBody.extractErrorMessage(response.status.value),
                    response.status.value
                )
            } else {
                // The envelope's status string, not the HTTP code, decides success here.
                val envelope = response.body<NetworkResponse<Unit>>()
                if (envelope.status == "success" && envelope.data != null) ApiResponse.Success(envelope.data)
                else if (envelope.status == "success") ApiResponse.Success(Unit)
                else ApiResponse.Error(
                    envelope.message ?: getStringInternal(genericErrorResource), envelope.code
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(errorBody.extractErrorMessage(e.response.status.value), e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the catch-all for the same reason as in register.
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // The message matching is identical to register, so changes to one should keep the two
            // in step.
            when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(noInternetResource), 500)

                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(serverConnectionFailedResource), 500)

                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(connectionTimeoutResource), 500)

                msg.contains("SSLException", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(sslErrorResource), 500)

                else -> ApiResponse.Error(getStringInternal(genericErrorResource), 500)
            }
        }
    }
}
