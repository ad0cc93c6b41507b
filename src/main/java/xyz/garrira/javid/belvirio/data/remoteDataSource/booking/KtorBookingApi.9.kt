package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post

import java.nio.channels.UnresolvedAddressException

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.connectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.genericErrorResource
import xyz.garrira.javid.belvirio.core.network.noInternetResource
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.core.network.serverConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.sslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OnlinePaymentDto

class KtorBookingApi(
    private val httpClient: HttpClient
) : BookingApi {

    override suspend fun payOnline(
        token: String,
        appointmentId: Long
    ): ApiResponse<OnlinePaymentDto> = safeApiCall {
        val response = httpClient.post("client/appointments/$appointmentId/pay/online/") {
            visitor(token)
        }

        try {
            // Statuses below 400 are parsed as the response envelope; any 4xx or 5xx goes to the
            // error branch, where the body is read only as text.
            if (response.status.value < 400) {
                val networkResp = response.body<NetworkResponse<OnlinePaymentDto>>()
                val data = networkResp.data
                // A "success" status with null data does not count as success; it falls through to
                // the envelope's own message and code.
                if (networkResp.status == "success" && data != null) {
                    ApiResponse.Success(data)
                } else if (networkResp.status == "success" && Unit::class == OnlinePaymentDto::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResponse.Success(Unit as OnlinePaymentDto)
                } else {
                    ApiResponse.Error(
                        networkResp.message ?: getStringInternal(genericErrorResource),
                        networkResp.code
                    )
                }
            } else {
                // An unreadable error body falls back to an empty text
                val errorText = try {
                    response.body<String>()
                } catch (e: Exception) {
                    ""
                }
                ApiResponse.Error(
                    extractErrorMessage(errorText, response.status.value),
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            // Catches 4xx errors thrown while the body is read here, and turns them into errors
            // the same way as the error branch above.
            val errorText = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(
                extractErrorMessage(errorText, e.response.status.value),
                e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            // A typed timeout is reported as 408, while timeouts matched by message text below get
            // 500.
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // A status of 0 marks that the host could not be resolved and no HTTP status exists.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // Messages are matched in order and the first match wins, so one naming both a host
            // failure and a timeout is reported as no internet.
            when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(noInternetResource), 500)
                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    ApiResponse.Error(
                        getStringInternal(serverConnectionFailedResource),
                        500
                    )
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(connectionTimeoutResource), 500)
                msg.contains("SSLException", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(sslErrorResource), 500)
                else -> ApiResponse.Error(
                    getStringInternal(genericErrorResource),
                    500
                )
            }
        }
    }
}
