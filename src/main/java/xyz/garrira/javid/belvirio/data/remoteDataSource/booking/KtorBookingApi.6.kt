package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.AppointmentPageDto

/**
 * Ktor client implementation of [BookingApi].
 */
class KtorBookingApi(private val httpClient: HttpClient) : BookingApi {

    override suspend fun myAppointments(token: String): ApiResponse<AppointmentPageDto> = safeApiCall {
        try {
            val response = httpClient.get("client/appointments/") {
                visitor(token)
                // A single request for up to 50 appointments; no further pages are fetched here.
                parameter("page_size", 50)
            }
            if (response.status.value < 400) {
                val networkResponse = response.body<NetworkResponse<AppointmentPageDto>>()
                val data = networkResponse.data
                // Success needs both status "success" and non-null data. Otherwise the server's
                // message is used, or the generic text if there is none.
                if (networkResponse.status == "success" && data != null) {
                    ApiResponse.Success(data)
                } else if (networkResponse.status == "success" && AppointmentPageDto::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResponse.Success(Unit as AppointmentPageDto)
                } else {
                    ApiResponse.Error(networkResponse.message ?: getStringInternal(genericErrorResource), networkResponse.code)
                }
            } else {
                // If the error body cannot be read, an empty string is used so the caller still
                // gets an Error with the real HTTP status.
                val errorBody = try {
                    response.body<String>()
                } catch (ex: Exception) { "" }
                val errorMessage = extractErrorMessage(errorBody, response.status.value)
                ApiResponse.Error(errorMessage, response.status.value)
            }
        } catch (e: ClientRequestException) {
            // Ktor throws this for 4xx responses when response validation is on. It is mapped the
            // same way as the status check below 400 above.
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) { "" }
            val errorMessage = extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(errorMessage, e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            // 408 is reported even though no server answered.
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failure where no HTTP response exists.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            // No specific exception type matched, so the message text is checked instead. The
            // first matching case wins, and every result here carries code 500.
            val msg = e.message ?: ""
            val specificMessage = when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(noInternetResource)
                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) -> getStringInternal(serverConnectionFailedResource)
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) -> getStringInternal(connectionTimeoutResource)
                msg.contains("SSLException", ignoreCase = true) -> getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            ApiResponse.Error(specificMessage, 500)
        }
    }

}
