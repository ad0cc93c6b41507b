package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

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
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PendingReviewDto

// The pendingReviews call fetches pending reviews over HTTP and maps every outcome to an ApiResponse.
class KtorBusinessSocialApi(
    private val httpClient: HttpClient
) : BusinessSocialApi {

    override suspend fun pendingReviews(
        token: String
    ): ApiResponse<List<PendingReviewDto>> = safeApiCall {
        // The request runs outside the try, so anything it throws skips these catch blocks and
        // goes straight to safeApiCall.
        val response = httpClient.get("client/reviews/pending/") {
            // The token is sent after a "Visitor" scheme word, not "Bearer".
            header(HttpHeaders.Authorization, "Visitor $token")
        }

        try {
            // Every status below 400, including 1xx and 3xx, is parsed as the NetworkResponse
            // envelope.
            if (response.status.value < 400) {
                val result = response.body<NetworkResponse<List<PendingReviewDto>>>()
                when {
                    // Success needs both status "success" and non-null data; anything else becomes
                    // an Error with the server message or the generic text.
                    result.status == "success" && result.data != null ->
                        ApiResponse.Success(result.data)

                    result.status == "success" &&
                    result.data == null &&
                    List::class == Unit::class -> {
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(Unit as List<PendingReviewDto>)
                    }

                    else ->
                        ApiResponse.Error(
                            message = result.message
                                ?: getStringInternal(getGenericErrorResource()),
                            code = result.code
                        )
                }
            } else {
                // An unreadable error body falls back to an empty string
                val errorBody = try {
                    response.body<String>()
                } catch (_: Exception) {
                    ""
                }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, response.status.value),
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorMessage = try {
                e.response.body<String>()
            } catch (_: Exception) {
                ""
            }
            val friendlyMessage =
                extractErrorMessage(errorMessage, e.response.status.value)
            ApiResponse.Error(friendlyMessage, e.response.status.value)
        } catch (_: HttpRequestTimeoutException) {
            // Timeouts report HTTP 408 whatever the server sent.
            ApiResponse.Error(
                message = getStringInternal(getConnectionTimeoutResource()),
                code = 408
            )
        } catch (_: UnresolvedAddressException) {
            // Code 0 marks a failure with no HTTP status at all.
            ApiResponse.Error(
                message = getStringInternal(getNoInternetResource()),
                code = 0
            )
        } catch (e: Exception) {
            // The checks below match on message text and the first match wins, so a message
            // holding both "Unable to resolve host" and "timed out" maps to no-internet.
            val errorMsg = e.message ?: ""
            val friendlyError = when {
                // This catches wrapped resolution failures that the typed catch above misses.
                errorMsg.contains("UnresolvedAddressException", ignoreCase = true) ||
                errorMsg.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())

                errorMsg.contains("ConnectException", ignoreCase = true) ||
                errorMsg.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())

                errorMsg.contains("SocketTimeoutException", ignoreCase = true) ||
                errorMsg.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())

                errorMsg.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())

                else ->
                    getStringInternal(getGenericErrorResource())
            }
            // Every unclassified failure reports 500, even when it is a client-side network error.
            ApiResponse.Error(friendlyError, 500)
        }
    }

    private companion object
}
