package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import kotlin.text.contains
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewReportRequestDto

// Ktor-backed implementation of BusinessSocialApi.
class KtorBusinessSocialApi internal constructor(
    private val httpClient: HttpClient,
) : BusinessSocialApi {

    // Posts a review report and maps the outcome or any failure to an ApiResponse.
    override suspend fun reportReview(
        token: String?,
        reviewId: Long,
        reason: String,
        detail: String,
    ): ApiResponse<Unit> = safeApiCall {
        val statement = httpClient.prepareRequest {
            method = HttpMethod.Post
            url("client/reviews/$reviewId/report/")
            if (token != null) {
                // Without a token the request goes out with no Authorization header.
                header(HttpHeaders.Authorization, "Visitor $token")
            }
            contentType(ContentType.Application.Json)
            setBody(ReviewReportRequestDto(reason = reason, detail = detail))
        }
        // Failures while executing the request are left to safeApiCall.
        val response = statement.execute()
        try {
            val status = response.status.value
            // Any status below 400 is read as the NetworkResponse envelope; error codes skip
            // envelope parsing and keep the raw HTTP status.
            if (status < 400) {
                val body: NetworkResponse<Unit> = response.body()
                when {
                    body.status == "success" && body.data != null -> ApiResponse.Success(body.data!!)
                    // A "success" envelope with null data still counts as success, since the
                    // result type is Unit.
                    body.status == "success" -> ApiResponse.Success(Unit)
                    else -> ApiResponse.Error(
                        message = body.message ?: getStringInternal(getGenericErrorResource()),
                        code = body.code,
                    )
                }
            } else {
                // An unreadable error body becomes an empty string, so extractErrorMessage still
                // gets the status to build a message.
                val errorBody = try {
                    response.body<String>()
                } catch (ex: Exception) {
                    ""
                }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, status),
                    code = response.status.value,
                )
            }
        } catch (e: ClientRequestException) {
            // Reached only when the client throws on non-2xx responses; the status branch above
            // covers it otherwise.
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(
                message = extractErrorMessage(errorBody, e.response.status.value),
                code = e.response.status.value,
            )
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are reported as 408 even though no response arrived.
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), code = 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failure with no HTTP status at all.
            ApiResponse.Error(getStringInternal(getNoInternetResource()), code = 0)
        } catch (e: Exception) {
            // Matches on message text, so the order decides overlaps; a message with both "Unable
            // to resolve host" and "timed out" maps to no internet.
            val msg = when {
                e.message?.contains("UnresolvedAddressException", ignoreCase = true) == true ||
                    e.message?.contains("Unable to resolve host", ignoreCase = true) == true ->
                    getStringInternal(getNoInternetResource())

                e.message?.contains("ConnectException", ignoreCase = true) == true ||
                    e.message?.contains("Connection refused", ignoreCase = true) == true ->
                    getStringInternal(getServerConnectionFailedResource())

                e.message?.contains("SocketTimeoutException", ignoreCase = true) == true ||
                    e.message?.contains("timed out", ignoreCase = true) == true ->
                    getStringInternal(getConnectionTimeoutResource())

                e.message?.contains("SSLException", ignoreCase = true) == true ->
                    getStringInternal(getSslErrorResource())

                else -> getStringInternal(getGenericErrorResource())
            }
            // Every other exception reports 500, whatever the message matched.
            ApiResponse.Error(msg, code = 500)
        }
    }
}
