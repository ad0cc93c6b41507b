package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.Headers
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.IdDto

class KtorBookingApi(
    private val httpClient: HttpClient
) : BookingApi {

    override suspend fun payWithReceipt(
        token: String,
        appointmentId: Long,
        reference: String,
        receipt: ByteArray,
        onProgress: (Float) -> Unit
    ): ApiResponse<IdDto> = safeApiCall {
        val response = httpClient.submitFormWithBinaryData(
            url = "client/appointments/$appointmentId/pay/",
            formData = formData {
                append("method", "CARD")
                append("payment_reference", reference)
                // The receipt bytes are always sent as image/jpeg named receipt.jpg, whatever
                // their real format.
                append("payment_receipt", receipt, Headers.build {
                    append(HttpHeaders.ContentType, "image/jpeg")
                    append(HttpHeaders.ContentDisposition, "filename=\"receipt.jpg\"")
                })
            }
        ) {
            visitor(token = token)
            onUpload { bytesSentTotal, contentLength ->
                if (contentLength != null && contentLength > 0) {
                    // Progress is the fraction of bytes sent: 512 of 2048 gives 0.25. A null or
                    // zero length is skipped, so no division by zero occurs and the callback may
                    // never fire.
                    onProgress(bytesSentTotal.toFloat() / contentLength)
                }
            }
        }
        try {
            // Only statuses below 400 are read as the JSON envelope. Success also needs status
            // "success" and non-null data.
            if (response.status.value < 400) {
                val body = response.body<NetworkResponse<IdDto>>()
                if (body.status == "success" && body.data != null) {
                    ApiResponse.Success(body.data)
                } else if (body.status == "success" && IdDto::class == Unit::class) {
                    ApiResponse.Success(Unit as IdDto)
                } else {
                    ApiResponse.Error(
                        body.message ?: getStringInternal(getGenericErrorResource()),
                        body.code
                    )
                }
            } else {
                // An unreadable error body becomes an empty string, so the message is built from
                // the status code alone.
                val errorBody = try {
                    response.body<String>()
                } catch (e: Exception) {
                    ""
                }
                ApiResponse.Error(
                    extractErrorMessage(errorBody, response.status.value),
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(
                extractErrorMessage(errorBody, e.response.status.value),
                e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            // A request timeout reports 408 so callers see an HTTP-style timeout code.
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failed host lookup, so no server status was ever received.
            ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
        } catch (e: Exception) {
            // Map the failure to a user-facing message based on the exception text
            val message = e.message ?: ""
            // Exceptions not caught by type are sorted by their message text, checked in this
            // order. A message matching nothing gets the generic text.
            val errorMessage = when {
                message.contains("UnresolvedAddressException", ignoreCase = true) ||
                    message.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())
                message.contains("ConnectException", ignoreCase = true) ||
                    message.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())
                message.contains("SocketTimeoutException", ignoreCase = true) ||
                    message.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())
                message.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())
                else -> getStringInternal(getGenericErrorResource())
            }
            // Every exception sorted by its text reports code 500, even when the message names a
            // network or timeout cause.
            ApiResponse.Error(errorMessage, 500)
        }
    }
}
