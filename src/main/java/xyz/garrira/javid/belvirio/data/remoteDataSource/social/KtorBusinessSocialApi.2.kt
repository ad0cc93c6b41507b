package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewSummaryDto

class KtorBusinessSocialApi(
    private val httpClient: HttpClient,
) : BusinessSocialApi {

    private companion object

    /**
     * The GET runs before the try, so its failures reach safeApiCall, not the catches below; the
     * catches cover reading and parsing the response.
     */
    override suspend fun reviewSummary(businessId: Long): ApiResponse<ReviewSummaryDto> =
        safeApiCall {
            val response: HttpResponse =
                httpClient.get("client/reviews/business/$businessId/summary/")

            try {
                // Any status below 400, including 3xx, is parsed as the NetworkResponse envelope;
                // 400 and above is read as raw text.
                if (response.status.value < 400) {
                    val networkResponse: NetworkResponse<ReviewSummaryDto> =
                        response.body()

                    // A "success" status with null data is not a success; it falls through to the
                    // Error below.
                    if (networkResponse.status == "success" && networkResponse.data != null) {
                        return@safeApiCall ApiResponse.Success(networkResponse.data)
                    }

                    if (
                        networkResponse.status == "success" &&
                        ReviewSummaryDto::class == Unit::class
                    ) {
                        @Suppress("CAST_NEVER_SUCCEEDS")
                        return@safeApiCall ApiResponse.Success(Unit as ReviewSummaryDto)
                    }

                    // Without a server message the generic text is used, and the envelope's code
                    // becomes the error code.
                    ApiResponse.Error(
                        networkResponse.message ?: getStringInternal(getGenericErrorResource()),
                        networkResponse.code,
                    )
                } else {
                    // If the body can't be read as text, an empty string is passed along with the
                    // status code.
                    val errorBody = try {
                        response.body<String>()
                    } catch (_: Exception) {
                        ""
                    }
                    ApiResponse.Error(
                        extractErrorMessage(errorBody, response.status.value),
                        response.status.value,
                    )
                }
            } catch (e: ClientRequestException) {
                // The exception carries the response, so its status and body are read as in the
                // 400-and-above branch.
                val errorMessage = try {
                    e.response.body<String>()
                } catch (_: Exception) {
                    ""
                }
                ApiResponse.Error(
                    extractErrorMessage(errorMessage, e.response.status.value),
                    e.response.status.value,
                )
            } catch (_: HttpRequestTimeoutException) {
                // Timeouts report 408 and unresolved hosts report 0, keeping them apart from
                // server status codes.
                ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
            } catch (_: UnresolvedAddressException) {
                ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
            } catch (e: Exception) {
                // Pick a user-facing message from the text of the failure.
                val exceptionMessage = e.message ?: ""
                // Arms are checked top to bottom, so text naming both a host-resolve failure and a
                // timeout gets the no-internet message.
                val errorMessage = when {
                    exceptionMessage.contains("UnresolvedAddressException", ignoreCase = true) ||
                        exceptionMessage.contains("Unable to resolve host", ignoreCase = true) ->
                        getStringInternal(getNoInternetResource())

                    exceptionMessage.contains("ConnectException", ignoreCase = true) ||
                        exceptionMessage.contains("Connection refused", ignoreCase = true) ->
                        getStringInternal(getServerConnectionFailedResource())

                    exceptionMessage.contains("SocketTimeoutException", ignoreCase = true) ||
                        exceptionMessage.contains("timed out", ignoreCase = true) ->
                        getStringInternal(getConnectionTimeoutResource())

                    exceptionMessage.contains("SSLException", ignoreCase = true) ->
                        getStringInternal(getSslErrorResource())

                    else -> getStringInternal(getGenericErrorResource())
                }
                // All other failures report 500, whatever message was matched.
                ApiResponse.Error(
                    errorMessage,
                    500,
                )
            }
        }
}
