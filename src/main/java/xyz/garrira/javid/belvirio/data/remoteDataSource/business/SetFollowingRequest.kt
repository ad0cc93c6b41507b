package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.FollowResponseDto

/**
 * Follow or unfollow a business.
 * POST client/businesses/{id}/follow/ to follow
 * DELETE client/businesses/{id}/follow/ to unfollow
 */
suspend fun KtorClientBusinessApi.setFollowingRequest(
    businessId: Long,
    follow: Boolean,
    token: String
): ApiResponse<FollowResponseDto> {
    val url = "client/businesses/$businessId/follow/"

    // The request itself is sent outside the try; only the response handling is guarded
    val response: HttpResponse = if (follow) {
        httpClient.post(url) {
            header(HttpHeaders.Authorization, "Visitor $token")
        }
    } else {
        httpClient.delete(url) {
            header(HttpHeaders.Authorization, "Visitor $token")
        }
    }

    // Only body decoding and mapping are guarded; exceptions thrown by post or delete are not
    // caught here and reach the caller.
    return try {
        // Any status below 400, 3xx included, is decoded as the JSON envelope.
        if (response.status.value < 400) {
            val network = response.body<NetworkResponse<FollowResponseDto>>()
            // Success needs both the "success" status and non-null data; a successful envelope
            // without data falls through to the error branch.
            if (network.status == "success" && network.data != null) {
                ApiResponse.Success(network.data)
            } else if (network.status == "success" && FollowResponseDto::class == Unit::class) {
                @Suppress("UNCHECKED_CAST")
                ApiResponse.Success(Unit as FollowResponseDto)
            } else {
                // The server message is preferred, with the generic text as fallback; the code
                // comes from the body and may be null.
                ApiResponse.Error(
                    network.message ?: getStringInternal(genericErrorResource),
                    network.code
                )
            }
        } else {
            // An unreadable error body becomes an empty string, so the message is derived from the
            // status alone.
            val errorBody = try {
                response.body<String>()
            } catch (bodyError: Exception) {
                ""
            }
            ApiResponse.Error(
                extractErrorMessage(errorBody, response.status.value),
                response.status.value
            )
        }
    } catch (e: Exception) {
        // The code is the HTTP status for ClientRequestException, otherwise a fixed value.
        // Connection and SSL failures matched by message text still report 500.
        ApiResponse.Error(
            when (e) {
                is io.ktor.client.plugins.ClientRequestException -> {
                    val errorBody = try {
                        e.response.body<String>()
                    } catch (bodyError: Exception) {
                        ""
                    }
                    extractErrorMessage(errorBody, e.response.status.value)
                }
                is HttpRequestTimeoutException -> getStringInternal(connectionTimeoutResource)
                is UnresolvedAddressException -> getStringInternal(noInternetResource)
                else -> {
                    // A null message becomes empty, so no pattern matches and the generic text is
                    // used.
                    val errorMessage = e.message.orEmpty()
                    when {
                        // Matching ignores case and is checked in this order, so the first
                        // matching pattern wins.
                        errorMessage.contains("UnresolvedAddressException", true) ||
                                errorMessage.contains("Unable to resolve host", true) ->
                            getStringInternal(noInternetResource)
                        errorMessage.contains("ConnectException", true) ||
                                errorMessage.contains("Connection refused", true) ->
                            getStringInternal(serverConnectionFailedResource)
                        errorMessage.contains("SocketTimeoutException", true) ||
                                errorMessage.contains("timed out", true) ->
                            getStringInternal(connectionTimeoutResource)
                        errorMessage.contains("SSLException", true) ->
                            getStringInternal(sslErrorResource)
                        else -> getStringInternal(genericErrorResource)
                    }
                }
            },
            when (e) {
                is io.ktor.client.plugins.ClientRequestException -> e.response.status.value
                is HttpRequestTimeoutException -> 408
                is UnresolvedAddressException -> 0
                else -> 500
            }
        )
    }
}
