package xyz.garrira.javid.belvirio.data.remoteDataSource.social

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
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.core.network.serverConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.sslErrorResource
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewRequestDto

class KtorBusinessSocialApi(
    private val httpClient: HttpClient
) : BusinessSocialApi {

    private companion object

    override suspend fun createReview(
        token: String,
        businessId: Long,
        rating: Int,
        text: String
    ): ApiResponse<MyReviewDto> = safeApiCall {
        httpClient.post("client/reviews/business/$businessId/mine/") {
            header(HttpHeaders.Authorization, "Visitor $token")
            contentType(ContentType.Application.Json)
            setBody(ReviewRequestDto(rating = rating, text = text))
        }.let { httpResponse ->
            try {
                // Any status below 400, including 3xx, is parsed as the JSON envelope.
                if (httpResponse.status.value < 400) {
                    val networkResp = httpResponse.body<NetworkResponse<MyReviewDto>>()
                    // Success needs both status "success" and non-null data. Anything else becomes
                    // an Error with the envelope's own message and code.
                    if (networkResp.status == "success" && networkResp.data != null) {
                        ApiResponse.Success(networkResp.data)
                    } else if (networkResp.status == "success" && MyReviewDto::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(Unit as MyReviewDto)
                    } else {
                        ApiResponse.Error(
                            message = networkResp.message ?: getStringInternal(genericErrorResource),
                            code = networkResp.code
                        )
                    }
                } else {
                    // An unreadable error body falls back to an empty string
                    val errorBody = try {
                        httpResponse.body<String>()
                    } catch (ex: Exception) {
                        ""
                    }
                    val code = httpResponse.status.value
                    ApiResponse.Error(
                        message = extractErrorMessage(errorBody, code),
                        code = code
                    )
                }
            } catch (e: ClientRequestException) {
                // This is reached when the client throws on 4xx instead of returning the response.
                // The body is read the same way as in the status branch, so both paths give the
                // same message and code.
                val code = e.response.status.value
                val errorBodyString = try {
                    e.response.body<String>()
                } catch (ex: Exception) {
                    ""
                }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBodyString, code),
                    code = code
                )
            } catch (e: HttpRequestTimeoutException) {
                // 408 is reported for a client-side timeout, even though no response arrived.
                ApiResponse.Error(
                    message = getStringInternal(connectionTimeoutResource),
                    code = 408
                )
            } catch (e: UnresolvedAddressException) {
                // Code 0 marks a failure with no HTTP status at all.
                ApiResponse.Error(
                    message = getStringInternal(noInternetResource),
                    code = 0
                )
            } catch (e: Exception) {
                // A null message becomes empty, so no check matches and the generic resource is
                // used.
                val errorMsg = e.message ?: ""
                val errorResource = when {
                    // Exceptions that get past the typed catches are sorted by message text.
                    // Checks run top to bottom, so a message that matches several groups takes the
                    // first: "ConnectException ... timed out" maps to the server-connection
                    // resource, not to timeout.
                    errorMsg.contains("UnresolvedAddressException", ignoreCase = true) ||
                            errorMsg.contains("Unable to resolve host", ignoreCase = true) ->
                        noInternetResource

                    errorMsg.contains("ConnectException", ignoreCase = true) ||
                            errorMsg.contains("Connection refused", ignoreCase = true) ->
                        serverConnectionFailedResource

                    errorMsg.contains("SocketTimeoutException", ignoreCase = true) ||
                            errorMsg.contains("timed out", ignoreCase = true) ->
                        connectionTimeoutResource

                    errorMsg.contains("SSLException", ignoreCase = true) ->
                        sslErrorResource

                    else -> genericErrorResource
                }
                // Every exception that reaches this point reports code 500, whatever its cause.
                ApiResponse.Error(
                    message = getStringInternal(errorResource),
                    code = 500
                )
            }
        }
    }
}
