package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter

import java.nio.channels.UnresolvedAddressException

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.getConnectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.getGenericErrorResource
import xyz.garrira.javid.belvirio.core.network.getNoInternetResource
import xyz.garrira.javid.belvirio.core.network.getServerConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.getSslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewDto

/**
 * Ktor implementation of [BusinessSocialApi]. The review listing call
 * requests reviews for one business and maps the outcome, including HTTP
 * and network failures, to an [ApiResponse].
 */
class KtorBusinessSocialApi(
    private val httpClient: HttpClient
) : BusinessSocialApi {

    private companion object

    override suspend fun reviews(businessId: Long, page: Int): ApiResponse<PaginatedResponseDto<ReviewDto>> =
        safeApiCall {
            try {
                val response = httpClient.get("client/reviews/business/$businessId/") {
                    parameter("page", page)
                    // Each page holds 10 reviews.
                    parameter("page_size", 10)
                }
                // Statuses 400 and above go to the else branch and are never parsed as the
                // envelope.
                if (response.status.value < 400) {
                    response.body<NetworkResponse<PaginatedResponseDto<ReviewDto>>>().run {
                        // Success needs both status "success" and non-null data. Otherwise the
                        // server's message is used, or a generic one if there is none, along with
                        // the envelope code.
                        if (status == "success" && data != null) ApiResponse.Success(data)
                        else if (status == "success" && PaginatedResponseDto::class == Unit::class) {
                            @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
                            ApiResponse.Success(Unit as PaginatedResponseDto<ReviewDto>)
                        }
                        else ApiResponse.Error(message ?: getStringInternal(getGenericErrorResource()), code)
                    }
                } else {
                    // Error status without an exception: read the raw body for the message
                    val errorBody = try { response.body<String>() } catch (ex: Exception) { "" }
                    ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
                }
            } catch (e: ClientRequestException) {
                // If the error body cannot be read, an empty string is used so the message can
                // still be derived from the status code.
                val errorBody = try { e.response.body<String>() } catch (ex: Exception) { "" }
                ApiResponse.Error(extractErrorMessage(errorBody, e.response.status.value), e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                // Timeouts are always reported with code 408, even though no such response was
                // received.
                ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
            } catch (e: UnresolvedAddressException) {
                // Code 0 means no server response was received.
                ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
            } catch (e: Exception) {
                // Failures that arrive under another exception type are classified by their
                // message text. A null or empty message falls through to the generic error.
                val message = e.message ?: ""
                val errorMsg = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) || 
                    message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(getNoInternetResource())
                    message.contains("ConnectException", ignoreCase = true) || message.contains("Connection refused", ignoreCase = true) -> getStringInternal(getServerConnectionFailedResource())
                    // The branches are checked in order, so a message that matches several
                    // patterns gets the first one. For example, "Unable to resolve host ... timed
                    // out" is reported as no internet.
                    message.contains("SocketTimeoutException", ignoreCase = true) || message.contains("timed out", ignoreCase = true) -> getStringInternal(getConnectionTimeoutResource())
                    message.contains("SSLException", ignoreCase = true) -> getStringInternal(getSslErrorResource())
                    else -> getStringInternal(getGenericErrorResource())
                }
                // Every failure classified from message text gets code 500, whatever its actual
                // cause.
                ApiResponse.Error(errorMsg, 500)
            }
        }
}
