/*
 * Fetches the promo list for one placement over HTTP and turns every outcome into an ApiResponse:
 * Success with the payload, or Error with a user-facing message and a code. The GET runs inside
 * safeApiCall. The response is then split by status: a body below 400 is decoded as a
 * NetworkResponse envelope and checked, and an error body goes to extractErrorMessage. Exceptions
 * raised while reading the response become string-resource messages, except cancellation, which is
 * rethrown.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.promo

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter

import java.nio.channels.UnresolvedAddressException

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.connectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.genericErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.noInternetResource
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.core.network.serverConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.sslErrorResource
import kotlin.coroutines.cancellation.CancellationException

class KtorPromoApi(private val httpClient: HttpClient) : PromoApi {

    override suspend fun promos(placement: PromoPlacement): ApiResponse<PromoListDto> = safeApiCall {
        val response = httpClient.get("client/promos/") {
            // The value of placement.name is sent as the query parameter, so changing that value
            // changes the request.
            parameter("placement", placement.name)
        }

        // Only the response handling is guarded; request failures go to safeApiCall
        try {
            if (response.status.value < 400) {
                val body: NetworkResponse<PromoListDto> = response.body()
                val data = body.data

                when {
                    // Success needs both the status "success" and non-null data. A "success"
                    // envelope with null data, or any other status, becomes an Error carrying the
                    // envelope's message (or the generic resource when it is null) and the
                    // envelope's code.
                    body.status == "success" && data != null -> ApiResponse.Success(data)
                    else -> ApiResponse.Error(
                        body.message ?: getStringInternal(genericErrorResource),
                        body.code
                    )
                }
            } else {
                // If the body cannot be read as text, an empty string is passed instead, so
                // extractErrorMessage still receives the status code.
                val errorBody = try { response.body<String>() } catch (e: Exception) { "" }
                ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (ex: Exception) { "" }
            ApiResponse.Error(extractErrorMessage(errorBody, e.response.status.value), e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            val msg = getStringInternal(connectionTimeoutResource)
            // Timeouts report code 408, while unresolved hosts below report code 0.
            ApiResponse.Error(msg, 408)
        } catch (e: UnresolvedAddressException) {
            val msg = getStringInternal(noInternetResource)
            ApiResponse.Error(msg, 0)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not caught by the Exception branch below and
            // turned into an Error.
            throw e
        } catch (e: Exception) {
            val errorMessage = e.message ?: ""
            // Matches on the exception's message text, and the first match wins. For example, a
            // message containing both "Connection refused" and "timed out" gets the
            // server-connection message. Every result of this branch carries code 500.
            val msg = when {
                errorMessage.contains("UnresolvedAddressException", ignoreCase = true) ||
                        errorMessage.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(noInternetResource)
                errorMessage.contains("ConnectException", ignoreCase = true) ||
                        errorMessage.contains("Connection refused", ignoreCase = true) -> getStringInternal(serverConnectionFailedResource)
                errorMessage.contains("SocketTimeoutException", ignoreCase = true) ||
                        errorMessage.contains("timed out", ignoreCase = true) -> getStringInternal(connectionTimeoutResource)
                errorMessage.contains("SSLException", ignoreCase = true) -> getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            ApiResponse.Error(msg, 500)
        }
    }
}
