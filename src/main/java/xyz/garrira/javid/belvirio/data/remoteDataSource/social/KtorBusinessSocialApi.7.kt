package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.nio.channels.UnresolvedAddressException
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.getConnectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.getGenericErrorResource
import xyz.garrira.javid.belvirio.core.network.getNoInternetResource
import xyz.garrira.javid.belvirio.core.network.getServerConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.getSslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.safeApiCall

class KtorBusinessSocialApi(
    private val httpClient: HttpClient
) : BusinessSocialApi {

    companion object {
        private const val API_BASE_URL = "client/"
    }


    override suspend fun deleteReview(
        token: String,
        businessId: Long
    ): ApiResponse<Unit> {
        return safeApiCall {
            // Send the DELETE request
            val statement = httpClient.prepareRequest {
                method = HttpMethod.Delete
                // For businessId 42 the path is "client/reviews/business/42/mine/"; the prefix has
                // no leading slash, so it stays relative.
                url("${API_BASE_URL}reviews/business/$businessId/mine/")
                // The token goes under the "Visitor" scheme, not "Bearer".
                header(HttpHeaders.Authorization, "Visitor $token")
            }

            val httpResponse = statement.execute()

            try {
                // Error statuses: read the body as text (empty if it cannot be read)
                // and extract the error message from it.
                if (httpResponse.status.value >= 400) {
                    val errorCode = httpResponse.status.value
                    // If the body cannot be read, the empty string still yields an Error carrying
                    // the status code.
                    val errorBody = try {
                        httpResponse.body<String>()
                    } catch (e: Exception) {
                        ""
                    }
                    val finalError = errorBody.extractErrorMessage(errorCode)
                    ApiResponse.Error(message = finalError, code = errorCode)
                } else {
                    // Any status below 400, including 3xx, counts as success.
                    ApiResponse.Success(Unit)
                }


            } catch (e: ClientRequestException) {
                // Read the error body (empty if it cannot be read) and extract the message.
                val response = e.response
                val errorBody = try {
                    response.body<String>()
                } catch (bodyError: Exception) {
                    ""
                }

                val errorCode = response.status.value

                val finalError = errorBody.extractErrorMessage(errorCode)

                ApiResponse.Error(
                    message = finalError,
                    code = errorCode
                )

            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(
                    message = getConnectionTimeoutResource().getStringInternal(),
                    code = 408
                )

            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(
                    message = getNoInternetResource().getStringInternal(),
                    code = 0
                )

            } catch (e: Exception) {
                // Categorize other exceptions based on message content.
                // Fallback to generic error for any other exception type.
                val message = e.message ?: ""

                // The first matching branch wins, so the order sets the result: a message with
                // both "Connection refused" and "timed out" maps to the server-connection message.
                // All matches ignore case.
                val finalMessage = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) ||
                            message.contains("Unable to resolve host", ignoreCase = true) -> {
                        getNoInternetResource().getStringInternal()
                    }

                    message.contains("ConnectException", ignoreCase = true) ||
                            message.contains("Connection refused", ignoreCase = true) -> {
                        getServerConnectionFailedResource().getStringInternal()
                    }

                    message.contains("SocketTimeoutException", ignoreCase = true) ||
                            message.contains("timed out", ignoreCase = true) -> {
                        getConnectionTimeoutResource().getStringInternal()
                    }

                    message.contains("SSLException", ignoreCase = true) -> {
                        getSslErrorResource().getStringInternal()
                    }

                    else -> getGenericErrorResource().getStringInternal()
                }
                // 500 is set for every exception here, whatever the server actually sent, so
                // callers cannot tell these apart by code.
                ApiResponse.Error(
                    message = finalMessage,
                    code = 500
                )
            }
        }
    }
}
