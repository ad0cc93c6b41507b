package xyz.garrira.javid.belvirio.data.remoteDataSource.social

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
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto

class KtorBusinessSocialApi : BusinessSocialApi {

    private companion object

    private val httpClient = KtorClient.getKtorClient()
    override suspend fun myReview(token: String, businessId: Long): ApiResponse<MyReviewDto> {
        return safeApiCall {
            // The request itself is sent outside the try; its failures are left to safeApiCall.
            val httpResponse = httpClient.get("client/reviews/business/$businessId/mine/") {
                header(HttpHeaders.Authorization, "Visitor $token")
            }
            try {
                if (httpResponse.status.value < 400) {
                    // A decoding failure here is caught by the handlers below rather than reaching
                    // safeApiCall.
                    val networkResponse: NetworkResponse<MyReviewDto> = httpResponse.body()
                    // A "success" envelope without data does not count as success and falls
                    // through to the error branch.
                    if (networkResponse.status == "success" && networkResponse.data != null) {
                        ApiResponse.Success(networkResponse.data)
                    } else if (networkResponse.status == "success" && MyReviewDto::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(Unit as MyReviewDto)
                    } else {
                        // The envelope's message is used when present and the generic text only
                        // when it is null. The code comes from the envelope, not the HTTP status.
                        ApiResponse.Error(
                            message = networkResponse.message ?: getStringInternal(getGenericErrorResource()),
                            code = networkResponse.code
                        )
                    }
                } else {
                    // An unreadable error body becomes "", so extractErrorMessage still receives
                    // the HTTP status.
                    val msg = try { httpResponse.body<String>() } catch (_: Exception) { "" }
                    ApiResponse.Error(
                        message = extractErrorMessage(msg, httpResponse.status.value),
                        code = httpResponse.status.value
                    )
                }
            } catch (e: ClientRequestException) {
                // The body read is guarded the same way, so a failed read still yields the status
                // code.
                val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, e.response.status.value),
                    code = e.response.status.value
                )
            } catch (e: HttpRequestTimeoutException) {
                // Timeouts report 408 although no response status was received.
                ApiResponse.Error(
                    message = getStringInternal(getConnectionTimeoutResource()),
                    code = 408
                )
            } catch (e: UnresolvedAddressException) {
                // Code 0 marks a failure where no HTTP exchange took place.
                ApiResponse.Error(
                    message = getStringInternal(getNoInternetResource()),
                    code = 0
                )
            } catch (e: Exception) {
                val message = e.message ?: ""
                ApiResponse.Error(
                    message = when {
                        // Checks run in order and the first match wins, so a message mentioning
                        // both "Connection refused" and "timed out" gets the server-connection
                        // text. Every branch reports code 500.
                        message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(
                            getNoInternetResource())

                        message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) -> getStringInternal(
                            getServerConnectionFailedResource())

                        message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) -> getStringInternal(
                            getConnectionTimeoutResource())

                        message.contains("SSLException", ignoreCase = true) -> getStringInternal(getSslErrorResource())
                        else -> getStringInternal(getGenericErrorResource())
                    },
                    code = 500
                )
            }
        }
    }

}
