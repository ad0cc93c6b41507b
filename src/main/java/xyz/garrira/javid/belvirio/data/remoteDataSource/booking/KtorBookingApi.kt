package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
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
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.core.network.serverConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.sslErrorResource
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpSendRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpSendResponseDto

class KtorBookingApi(
    private val httpClient: HttpClient,
) : BookingApi {

    /** Adds an `Authorization: Visitor <token>` header. */
    private fun io.ktor.client.request.HttpRequestBuilder.visitor(token: String) {
        header(HttpHeaders.Authorization, "Visitor $token")
    }

    override suspend fun sendOtp(phone: String): ApiResponse<OtpSendResponseDto> = safeApiCall {
        // Failures while executing the request itself are left to safeApiCall.
        val response = httpClient.preparePost("client/auth/otp/send/") {
            contentType(ContentType.Application.Json)
            setBody(OtpSendRequestDto(phone))
        }.execute()

        try {
            // Only statuses below 400 are decoded as the NetworkResponse envelope.
            if (response.status.value < 400) {
                val body: NetworkResponse<OtpSendResponseDto> = response.body()
                // A "success" status with null data is not a success; it falls through to Error,
                // using the server message if one is present.
                if (body.status == "success" && body.data != null) {
                    ApiResponse.Success(body.data)
                } else if (body.status == "success" && OtpSendResponseDto::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResponse.Success(Unit as OtpSendResponseDto)
                } else {
                    ApiResponse.Error(
                        message = body.message ?: getStringInternal(genericErrorResource),
                        code = body.code
                    )
                }
            } else {
                // If the error body cannot be read, an empty string is used so the message can
                // still be built from the status code.
                val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, response.status.value),
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            // Thrown when the client raises 4xx statuses as exceptions; it is mapped the same way
            // as the status check above.
            val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
            ApiResponse.Error(
                message = extractErrorMessage(errorBody, e.response.status.value),
                code = e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts report 408 so callers can tell them apart from server errors.
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failure where no HTTP response was received.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            // Exceptions not caught above are classified by their message text. The checks run in
            // order, so a message matching several patterns takes the first match.
            val message = e.message ?: ""
            val mappedMessage = when {
                message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(noInternetResource)
                message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(serverConnectionFailedResource)
                message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) ->
                    getStringInternal(connectionTimeoutResource)
                message.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            // Every exception classified by message text reports code 500, whatever the matched
            // cause.
            ApiResponse.Error(mappedMessage, 500)
        }
    }

}
