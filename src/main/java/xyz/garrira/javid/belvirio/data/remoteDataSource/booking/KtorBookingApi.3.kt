package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.RegisterRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.RegisterResponseDto

class KtorBookingApi(
    private val httpClient: HttpClient
) : BookingApi {

    // Posts the registration request, turns the reply into an ApiResponse and maps
    // failures while handling the reply to an error message with a matching status code.
    override suspend fun register(
        phone: String,
        registerToken: String,
        name: String
    ): ApiResponse<RegisterResponseDto> = safeApiCall {
        val httpStatement = httpClient.preparePost("client/auth/register/") {
            contentType(ContentType.Application.Json)
            setBody(RegisterRequestDto(phone, registerToken, name))
        }

        // This call sits outside the try below, so anything it throws, such as a timeout or an
        // unresolved host while sending, reaches safeApiCall rather than the catch blocks here.
        val httpResponse: HttpResponse = httpStatement.execute()

        try {
            when {
                httpResponse.status.value < 400 -> {
                    val envelope = httpResponse.body<NetworkResponse<RegisterResponseDto>>()
                    // Only a "success" status with non-null data counts as success; any other
                    // envelope becomes an error even under a 2xx status.
                    if (envelope.status == "success" && envelope.data != null) {
                        ApiResponse.Success(envelope.data!!)
                    } else if (envelope.status == "success" && RegisterResponseDto::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(Unit as RegisterResponseDto)
                    } else {
                        // The code comes from the envelope, not from the HTTP status.
                        ApiResponse.Error(
                            envelope.message ?: getStringInternal(getGenericErrorResource()),
                            envelope.code
                        )
                    }
                }

                else -> {
                    // A body that cannot be read becomes empty, so extractErrorMessage still gets
                    // the HTTP status to work from.
                    val errorBody = try {
                        httpResponse.body<String>()
                    } catch (bodyError: Exception) {
                        ""
                    }
                    val safeMessage = extractErrorMessage(errorBody, httpResponse.status.value)
                    ApiResponse.Error(safeMessage, httpResponse.status.value)
                }
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (bodyError: Exception) {
                ""
            }
            val safeMessage = extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(safeMessage, e.response.status.value)

        } catch (e: HttpRequestTimeoutException) {
            // A timeout is reported as 408.
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)

        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a failure where no server status exists.
            ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)

        } catch (e: Exception) {
            // A null message becomes empty, which matches nothing above the fallback and yields
            // the generic text.
            val msg = e.message ?: ""

            // Matching runs in order and the first hit wins, so a message containing both
            // "Connection refused" and "timed out" maps to the server-connection text, not the
            // timeout text.
            val friendlyMessage = when {
                // Host could not be resolved
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())

                // Server refused the connection
                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())

                // Timeouts
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())

                // SSL / handshake errors
                msg.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())

                // Fallback for everything else
                else ->
                    getStringInternal(getGenericErrorResource())
            }

            // Every failure reaching this branch is reported as 500, whatever the cause.
            ApiResponse.Error(
                errorMessage = friendlyMessage,
                errorCode = 500
            )
        }
    }
}
