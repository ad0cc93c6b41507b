package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.nio.channels.UnresolvedAddressException

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.getConnectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.getGenericErrorResource
import xyz.garrira.javid.belvirio.core.network.getNoInternetResource
import xyz.garrira.javid.belvirio.core.network.getServerConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.getSslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.RequestBookingResponseDto

/**
 * Sends a visitor's online booking request for a business.
 * POST client/businesses/{businessId}/request-booking/.
 */
@Suppress("SpellCheckingInspection")
internal suspend fun KtorClientBusinessApi.requestOnlineBookingBody(
    businessId: Long,
    accessToken: String?,
): ApiResponse<RequestBookingResponseDto> {
    val completeUrl = "client/businesses/$businessId/request-booking/"

    val requestBuilder = HttpRequestBuilder()
    requestBuilder.method = HttpMethod.Post
    requestBuilder.url(completeUrl)
    requestBuilder.contentType(ContentType.Application.Json)
    if (accessToken != null) {
        // Without a token the Authorization header is left out entirely rather than sent empty.
        requestBuilder.header(HttpHeaders.Authorization, "Visitor $accessToken")
    }
    requestBuilder.header("X-Device-Id", deviceId())

    // Failures while executing the request itself are not handled here.
    val clientResponse = HttpStatement(requestBuilder, httpClient).execute()

    // Only reading and mapping the response is guarded; the catches below apply to failures after
    // execute() has returned.
    return try {
        // Any status of 400 or more becomes an error before the body is parsed, so only statuses
        // below 400 are decoded as NetworkResponse.
        if (clientResponse.status.value >= 400) {
            clientResponse.toErrorResponse()
        } else {
            val responseBody =
                clientResponse.body<NetworkResponse<RequestBookingResponseDto>>()
            // Success needs both a "success" status and non-null data; a "success" with null data
            // falls through to the later branches.
            if (responseBody.status == "success" && responseBody.data != null) {
                ApiResponse.Success(data = responseBody.data)
            } else if (responseBody.status == "success" &&
                RequestBookingResponseDto::class == Unit::class
            ) {
                @Suppress("UNCHECKED_CAST")
                ApiResponse.Success(data = Unit as RequestBookingResponseDto)
            } else {
                // A missing server message falls back to the generic localized text.
                ApiResponse.Error(
                    message =
                        responseBody.message
                            ?: getStringInternal(getGenericErrorResource()),
                    code = responseBody.code,
                )
            }
        }
    } catch (e: ClientRequestException) {
        e.response.toErrorResponse()
    } catch (e: HttpRequestTimeoutException) {
        // Timeouts are reported with 408, matching the HTTP Request Timeout status.
        ApiResponse.Error(
            message = getStringInternal(getConnectionTimeoutResource()),
            code = 408,
        )
    } catch (e: UnresolvedAddressException) {
        // Code 0 marks a failure where no HTTP status was received.
        ApiResponse.Error(
            message = getStringInternal(getNoInternetResource()),
            code = 0,
        )
    } catch (e: Exception) {
        // This must stay the last catch so the more specific exception types above are matched
        // first.
        e.toApiResponse()
    }
}

private suspend fun HttpResponse.toErrorResponse(): ApiResponse<RequestBookingResponseDto> {
    // An unreadable body is treated as empty.
    val responseBodyString =
        try {
            body<String>()
        } catch (e: Exception) {
            ""
        }
    val statusCode = status.value
    val errorMessage =
        extractErrorMessage(
            responseBodyString = responseBodyString,
            statusCode = statusCode,
        )
    return ApiResponse.Error(
        message = errorMessage,
        code = statusCode,
    )
}

// Maps any other failure to a localized message by inspecting the exception text.
private suspend fun Exception.toApiResponse(): ApiResponse<RequestBookingResponseDto> {
    val errorMessage = message ?: ""
    val errorString =
        when {
            // Checks run in order and the first match wins, so a message containing both
            // "Connection refused" and "timed out" maps to the server-connection text.
            errorMessage.contains("UnresolvedAddressException", ignoreCase = true) ||
                errorMessage.contains("Unable to resolve host", ignoreCase = true) ->
                getStringInternal(getNoInternetResource())

            errorMessage.contains("ConnectException", ignoreCase = true) ||
                errorMessage.contains("Connection refused", ignoreCase = true) ->
                getStringInternal(getServerConnectionFailedResource())

            errorMessage.contains("SocketTimeoutException", ignoreCase = true) ||
                errorMessage.contains("timed out", ignoreCase = true) ->
                getStringInternal(getConnectionTimeoutResource())

            errorMessage.contains("SSLException", ignoreCase = true) ->
                getStringInternal(getSslErrorResource())

            else ->
                getStringInternal(getGenericErrorResource())
        }
    // Every failure mapped here uses code 500, whatever its cause.
    return ApiResponse.Error(
        message = errorString,
        code = 500,
    )
}
