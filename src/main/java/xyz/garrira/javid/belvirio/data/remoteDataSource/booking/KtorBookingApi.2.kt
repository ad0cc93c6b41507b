package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpVerifyRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpVerifyResponseDto

/**
 * BookingApi backed by Ktor. Every failure comes back as ApiResponse.Error with a status code
 * instead of being thrown.
 */
class KtorBookingApi(private val httpClient: HttpClient) : BookingApi {

    // Posts the phone and code, then maps the HTTP and network outcomes to an ApiResponse.
    override suspend fun verifyOtp(
        phone: String,
        code: String
    ): ApiResponse<OtpVerifyResponseDto> = safeApiCall {
        try {
            val httpResponse = httpClient.post {
                url("client/auth/otp/verify/")
                contentType(ContentType.Application.Json)
                setBody(OtpVerifyRequestDto(phone = phone, code = code))
            }

            // Any status below 400 is parsed as a NetworkResponse envelope. A 2xx can still
            // produce an Error when the envelope's status or data says so.
            if (httpResponse.status.value < 400) {
                val networkResponse =
                    httpResponse.body<NetworkResponse<OtpVerifyResponseDto>>()
                val data = networkResponse.data
                // Exact, case-sensitive match, so "SUCCESS" or a missing status is treated as an
                // error.
                val isSuccess = networkResponse.status == "success"

                when {
                    isSuccess && data != null -> ApiResponse.Success(data)
                    isSuccess && OtpVerifyResponseDto::class == Unit::class -> ApiResponse.Success(Unit as OtpVerifyResponseDto)
                    else -> {
                        // Prefers the server's message and falls back to the generic text. The
                        // envelope's own code is passed on, not the HTTP status.
                        val errorMessage =
                            networkResponse.message ?: getStringInternal(genericErrorResource)
                        ApiResponse.Error(errorMessage, networkResponse.code)
                    }
                }
            } else {
                // An unreadable body becomes "", so extractErrorMessage still gets the HTTP status
                // to work with.
                val errorBody = try {
                    httpResponse.body<String>()
                } catch (_: Exception) {
                    ""
                }

                val statusCode = httpResponse.status.value
                val errorMsg = extractErrorMessage(errorBody, statusCode)
                ApiResponse.Error(errorMsg, statusCode)
            }
        } catch (e: ClientRequestException) {
            // Same mapping as the status-based branch above, for responses Ktor raises as
            // exceptions.
            val errorBody = try {
                e.response.body<String>()
            } catch (_: Exception) {
                ""
            }
            val statusCode = e.response.status.value
            val errorMsg = extractErrorMessage(errorBody, statusCode)
            ApiResponse.Error(errorMsg, statusCode)
        } catch (e: HttpRequestTimeoutException) {
            // Client-side timeouts are reported with code 408.
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failure before any server answered.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            val message = e.message ?: ""
            // Matches on message text, first match wins, so a message naming both a host lookup
            // and a refusal counts as no internet.
            val userFriendlyMessage = when {
                message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(
                    noInternetResource
                )

                message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) -> getStringInternal(
                    serverConnectionFailedResource
                )

                message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) -> getStringInternal(
                    connectionTimeoutResource
                )

                message.contains("SSLException", ignoreCase = true) -> getStringInternal(
                    sslErrorResource
                )

                else -> getStringInternal(genericErrorResource)
            }
            // Every case in this branch reports 500, whatever the message chosen.
            ApiResponse.Error(userFriendlyMessage, 500)
        }
    }
}
