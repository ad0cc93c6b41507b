package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.IdDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.PayRequestDto

class KtorBookingApi(private val httpClient: HttpClient) : BookingApi {

    override suspend fun pay(
        token: String,
        appointmentId: Long,
        method: String,
        reference: String
    ): ApiResponse<IdDto> = safeApiCall {
        val builder = HttpRequestBuilder().apply {
            this.method = HttpMethod.Post
            url("client/appointments/$appointmentId/pay/")
            visitor(token)
            contentType(ContentType.Application.Json)
            setBody(PayRequestDto(method, reference))
        }

        // This call sits outside the try below, so exceptions thrown while sending the request go
        // to safeApiCall rather than to these catches.
        val response = httpClient.request(builder)
        return@safeApiCall try {
            // Any status below 400 is parsed as an envelope, including 3xx.
            if (response.status.value < 400) {
                val envelope = response.body<NetworkResponse<IdDto>>()
                // Success needs both the "success" status and non-null data.
                if (envelope.status == "success" && envelope.data != null) {
                    ApiResponse.Success(envelope.data)
                } else if (envelope.status == "success" && IdDto::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResponse.Success(Unit as IdDto)
                } else {
                    ApiResponse.Error(
                        message = envelope.message ?: getStringInternal(getGenericErrorResource()),
                        code = envelope.code
                    )
                }
            } else {
                // If the error body can't be read, "" is passed so extractErrorMessage still gets
                // the status code.
                val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
                val message = extractErrorMessage(errorBody, response.status.value)
                ApiResponse.Error(message, response.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
            val message = extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(message, e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are reported as 408.
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
        } catch (e: UnresolvedAddressException) {
            // Unresolved hosts are reported as code 0.
            ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
        } catch (e: Exception) {
            val message = e.message ?: ""
            // Case-insensitive substring checks run in order and the first match wins, so a
            // message with both "Unable to resolve host" and "timed out" maps to no-internet. A
            // null message becomes "" and gets the generic text.
            val finalMsg = when {
                message.contains("UnresolvedAddressException", true) ||
                message.contains("Unable to resolve host", true) -> getStringInternal(getNoInternetResource())
                message.contains("ConnectException", true) ||
                message.contains("Connection refused", true) -> getStringInternal(getServerConnectionFailedResource())
                message.contains("SocketTimeoutException", true) ||
                message.contains("timed out", true) -> getStringInternal(getConnectionTimeoutResource())
                message.contains("SSLException", true) -> getStringInternal(getSslErrorResource())
                else -> getStringInternal(getGenericErrorResource())
            }
            // Every error mapped here is reported as 500, whatever its cause.
            ApiResponse.Error(finalMsg, 500)
        }
    }
}
