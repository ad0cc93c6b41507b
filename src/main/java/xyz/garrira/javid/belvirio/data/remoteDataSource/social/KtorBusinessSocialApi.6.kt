package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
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
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewRequestDto

class KtorBusinessSocialApi(
    private val httpClient: HttpClient
) : BusinessSocialApi {

    private companion object

    override suspend fun updateReview(
        token: String,
        businessId: Long,
        rating: Int,
        text: String?
    ): ApiResponse<MyReviewDto> =
        safeApiCall {
            // Failures of the request itself are left to safeApiCall; only response handling is mapped here.
            val response = httpClient.put("client/reviews/business/$businessId/mine/") {
                header(HttpHeaders.Authorization, "Visitor $token")
                contentType(ContentType.Application.Json)
                setBody(ReviewRequestDto(rating = rating, text = text))
            }
            try {
                // Only statuses below 400 are parsed as the NetworkResponse envelope; 4xx and 5xx
                // responses take the raw-body path below.
                if (response.status.value < 400) {
                    val body = response.body<NetworkResponse<MyReviewDto>>()
                    // Success needs both the "success" status and non-null data; anything else in
                    // a 2xx or 3xx response becomes an Error.
                    if (body.status == "success" && body.data != null) {
                        ApiResponse.Success(body.data)
                    } else if (body.status == "success" && MyReviewDto::class == Unit::class) {
                        // A Unit payload counts as success without data
                        ApiResponse.Success(Unit as MyReviewDto)
                    } else {
                        // Uses the envelope's own code, not the HTTP status, and the generic
                        // message when the envelope carries none.
                        ApiResponse.Error(
                            body.message ?: getStringInternal(getGenericErrorResource()),
                            body.code
                        )
                    }
                } else {
                    // A body that cannot be read becomes an empty string, so extractErrorMessage
                    // still receives the status code.
                    val error = try {
                        response.body<String>()
                    } catch (e: Exception) {
                        ""
                    }
                    val friendlyMessage = extractErrorMessage(error, response.status.value)
                    ApiResponse.Error(friendlyMessage, response.status.value)
                }
            } catch (e: ClientRequestException) {
                var errorBody = ""
                try {
                    // A failed read leaves errorBody empty instead of masking the original HTTP
                    // error.
                    errorBody = e.response.body<String>()
                } catch (bodyError: Exception) {
                }
                val friendly = extractErrorMessage(errorBody, e.response.status.value)
                ApiResponse.Error(friendly, e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                // A timeout is reported as 408 even though no response arrived.
                ApiResponse.Error(
                    getStringInternal(getConnectionTimeoutResource()),
                    HttpStatusCode.RequestTimeout.value
                )
            } catch (e: UnresolvedAddressException) {
                // Code 0 marks a failure with no HTTP status.
                ApiResponse.Error(
                    getStringInternal(getNoInternetResource()),
                    0
                )
            } catch (e: Exception) {
                // A null message becomes empty, which matches no branch and yields the generic
                // error.
                val msg = e.message ?: ""
                // Every cause in this branch reports code 500, whichever message is picked.
                ApiResponse.Error(
                    getStringInternal(when {
                        msg.contains("UnresolvedAddressException", ignoreCase = true) || 
                        msg.contains("Unable to resolve host", ignoreCase = true) -> {
                            getNoInternetResource()
                        }
                        msg.contains("ConnectException", ignoreCase = true) || 
                        msg.contains("Connection refused", ignoreCase = true) -> {
                            getServerConnectionFailedResource()
                        }
                        msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) -> {
                            getConnectionTimeoutResource()
                        }
                        msg.contains("SSLException", ignoreCase = true) -> {
                            getSslErrorResource()
                        }
                        else -> getGenericErrorResource()
                    }),
                    HttpStatusCode.InternalServerError.value
                )
            }
        }
}
