package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookingSubmissionResultDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.IdDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OverlapCheckResultDto

class KtorBookingApi(
    private val httpClient: HttpClient
) : BookingApi {

    override suspend fun submitBookingWithConflictCheck(
        token: String,
        subCategoryId: Long,
        providerId: Long,
        startTime: String,
        customerPhone: String,
        customerNote: String?
    ): ApiResponse<BookingSubmissionResultDto> = safeApiCall {
        submitBookingCore(token, subCategoryId, providerId, startTime, customerPhone, customerNote, forceBook = false)
    }

    override suspend fun submitBooking(
        token: String,
        subCategoryId: Long,
        providerId: Long,
        startTime: String,
        customerPhone: String,
        customerNote: String?
    ): ApiResponse<Unit> = safeApiCall {
        val result = submitBookingCore(token, subCategoryId, providerId, startTime, customerPhone, customerNote, forceBook = false)
        // Anything that is not Success is cast to Error, and its payload is dropped so only
        // completion is reported.
        if (result is ApiResponse.Success) ApiResponse.Success(Unit)
        else result as ApiResponse.Error
    }

    override suspend fun overlapOccurrence(
        token: String,
        proposedStart: String,
        proposedEnd: String,
        excludeOccurrenceId: Long?
    ): ApiResponse<OverlapCheckResultDto?> = safeApiCall {
        val response = httpClient.post {
            url("client/occurrences/overlap_check/")
            visitor(token)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("proposed_start", JsonPrimitive(proposedStart))
                    put("proposed_end", JsonPrimitive(proposedEnd))
                    // The exclusion key is left out entirely rather than sent as null when no
                    // occurrence is excluded.
                    if (excludeOccurrenceId != null) {
                        put("exclude_occurrence_id", JsonPrimitive(excludeOccurrenceId))
                    }
                }
            )
        }

        when {
            response.status.isSuccess() -> {
                val wrapper: NetworkResponse<OverlapCheckResultDto?> = response.body()
                if (wrapper.status == "success") {
                    // data:null 表示无重叠；data:{...} 表示冲突
                    ApiResponse.Success(wrapper.data)
                } else {
                    // The server's own code is passed through, and the generic message is used
                    // when the wrapper carries none.
                    ApiResponse.Error(wrapper.message ?: getStringInternal(genericErrorResource), wrapper.code)
                }
            }
            else -> {
                // Non-2xx responses are read as raw text, since they may not follow the wrapper
                // format.
                val errorBody: String = response.body()
                val code = response.status.value
                ApiResponse.Error(extractErrorMessage(errorBody, code), code)
            }
        }
    }

    override suspend fun cancel(token: String, appointmentId: Long): ApiResponse<IdDto> = safeApiCall {
        try {
            val response = httpClient.post {
                url("client/appointments/$appointmentId/cancel/")
                visitor(token)
            }
            when {
                // Any status below 400, including 3xx, takes the success path and is parsed as the
                // wrapped JSON body.
                response.status.value < 400 -> {
                    val wrapper: NetworkResponse<IdDto> = response.body()
                    if (wrapper.status == "success" && wrapper.data != null) {
                        ApiResponse.Success(wrapper.data)
                    } else if (wrapper.status == "success" && IdDto::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(Unit as IdDto)
                    } else {
                        ApiResponse.Error(wrapper.message ?: getStringInternal(genericErrorResource), wrapper.code)
                    }
                }
                else -> {
                    // An unreadable error body falls back to an empty string so the status code
                    // still yields an error message.
                    val errorBody: String = try { response.body() } catch (_: Exception) { "" }
                    val code = response.status.value
                    ApiResponse.Error(extractErrorMessage(errorBody, code), code)
                }
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
            val code = e.response.status.value
            ApiResponse.Error(extractErrorMessage(errorBody, code), code)
        } catch (_: HttpRequestTimeoutException) {
            // A request timeout is reported as 408 and an unresolved host as 0, so callers can
            // tell them apart from server errors.
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (_: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            val msg = e.message ?: ""
            ApiResponse.Error(
                when {
                    msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(noInternetResource)
                    msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) -> getStringInternal(serverConnectionFailedResource)
                    msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) -> getStringInternal(connectionTimeoutResource)
                    msg.contains("SSLException", ignoreCase = true) -> getStringInternal(sslErrorResource)
                    else -> getStringInternal(genericErrorResource)
                },
                500
            )
        }
    }

    /**
     * With an empty token the Authorization header is still sent, but with an empty value and no
     * "Bearer " prefix; "abc" becomes "Bearer abc".
     */
    private fun HttpRequestBuilder.visitor(token: String) {
        var t = token
        if (t.isNotEmpty()) {
            t = "Bearer $t"
        }
        header(HttpHeaders.Authorization, t)
    }
}
