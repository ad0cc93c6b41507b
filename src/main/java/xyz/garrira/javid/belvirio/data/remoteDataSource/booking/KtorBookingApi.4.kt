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
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.getConnectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.getGenericErrorResource
import xyz.garrira.javid.belvirio.core.network.getNoInternetResource
import xyz.garrira.javid.belvirio.core.network.getServerConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.getSslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.AvailableSlotsDto

internal class KtorBookingApi(
    private val httpClient: HttpClient
) : BookingApi {

    // Requests the available slots, maps success and error bodies to ApiResponse
    // values, and turns failures while reading the response into user-facing messages.
    override suspend fun availableSlots(
        businessId: Long,
        date: String
    ): ApiResponse<AvailableSlotsDto> = safeApiCall {
        // The request runs outside the try below, so anything it throws reaches safeApiCall. The
        // catches only cover reading and mapping the response.
        val httpResponse = httpClient.get("client/appointments/$businessId/available-slots/") {
            parameter("date", date)
        }
        try {
            // Statuses below 400 are parsed as the NetworkResponse envelope.
            if (httpResponse.status.value < 400) {
                val response = httpResponse.body<NetworkResponse<AvailableSlotsDto>>()
                when {
                    // A "success" status with null data does not count as success and falls to the
                    // error branch.
                    response.status == "success" && response.data != null -> {
                        ApiResponse.Success(response.data)
                    }

                    response.status == "success" && AvailableSlotsDto::class == Unit::class -> {
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(Unit as AvailableSlotsDto)
                    }

                    else -> {
                        // The envelope's own message and code are kept, with the generic text used
                        // when no message is present.
                        ApiResponse.Error(response.message ?: getGenericErrorResource().getStringInternal(), response.code)
                    }
                }
            } else {
                // An unreadable error body is treated as empty
                val errorBody = try {
                    httpResponse.body<String>()
                } catch (e: Exception) {
                    ""
                }
                ApiResponse.Error(errorBody.extractErrorMessage(httpResponse.status.value), httpResponse.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                // An unreadable body becomes an empty string, so the status code still yields a
                // message.
                e.response.body<String>()
            } catch (bodyException: Exception) {
                ""
            }
            val statusCode = e.response.status.value
            ApiResponse.Error(errorBody.extractErrorMessage(statusCode), statusCode)
        } catch (e: HttpRequestTimeoutException) {
            // A timeout is reported as 408.
            ApiResponse.Error(getConnectionTimeoutResource().getStringInternal(), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failure with no HTTP status.
            ApiResponse.Error(getNoInternetResource().getStringInternal(), 0)
        } catch (e: Exception) {
            val msg = e.message.orEmpty()
            // Checks run in order and the first match wins. A message holding both "Connection
            // refused" and "timed out" reports a failed server connection.
            val errorResource = when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getNoInternetResource()

                msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ->
                    getServerConnectionFailedResource()

                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) ->
                    getConnectionTimeoutResource()

                msg.contains("SSLException", ignoreCase = true) ->
                    getSslErrorResource()

                else ->
                    getGenericErrorResource()
            }
            // Every other failure is reported with code 500, whatever caused it.
            ApiResponse.Error(
                errorResource.getStringInternal(),
                500
            )
        }
    }
}
