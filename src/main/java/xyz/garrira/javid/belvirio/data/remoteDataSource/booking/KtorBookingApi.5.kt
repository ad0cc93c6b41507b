package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookResponseDto

class KtorBookingApi(
    private val httpClient: HttpClient
) : BookingApi {

    // Posts a new appointment and maps every outcome to an ApiResponse.
    override suspend fun book(
        token: String,
        request: BookRequestDto
    ): ApiResponse<BookResponseDto> = safeApiCall {
        val response = httpClient.post("client/appointments/") {
            visitor(token)
            contentType(ContentType.Application.Json)
            setBody(request)
        }

        // This try only covers reading and mapping the response. Exceptions thrown by the post
        // call above are not caught by it.
        try {
            // Any status below 400 is decoded as an envelope, and the envelope's own status field
            // decides the outcome. A 200 whose status isn't "success", or whose data is null,
            // becomes an Error carrying the envelope's code.
            if (response.status.value < 400) {
                val networkResponse = response.body<NetworkResponse<BookResponseDto>>()

                if (networkResponse.status == "success" && networkResponse.data != null) {
                    ApiResponse.Success(networkResponse.data)
                } else if (networkResponse.status == "success" && BookResponseDto::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResponse.Success(Unit as BookResponseDto)
                } else {
                    ApiResponse.Error(
                        networkResponse.message ?: getStringInternal(genericErrorResource),
                        networkResponse.code
                    )
                }
            } else {
                // An unreadable body falls back to an empty string, so extractErrorMessage still
                // gets the HTTP status to build a message from.
                val errorBody = try { response.body<String>() } catch (ex: Exception) { "" }
                ApiResponse.Error(
                    errorBody.extractErrorMessage(response.status.value),
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (ex: Exception) { "" }
            ApiResponse.Error(
                errorBody.extractErrorMessage(e.response.status.value),
                e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 means no HTTP status was received.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            // The message text is matched so that network failures arriving as other exception
            // types are still classified. Checks run in order, so a message naming both a resolve
            // failure and a timeout is reported as no internet.
            val message = when {
                e.message?.contains("UnresolvedAddressException", true) == true ||
                        e.message?.contains("Unable to resolve host", true) == true -> getStringInternal(noInternetResource)
                e.message?.contains("ConnectException", true) == true ||
                        e.message?.contains("Connection refused", true) == true -> getStringInternal(serverConnectionFailedResource)
                e.message?.contains("SocketTimeoutException", true) == true ||
                        e.message?.contains("timed out", true) == true -> getStringInternal(connectionTimeoutResource)
                e.message?.contains("SSLException", true) == true -> getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            // Every failure handled here reports 500, including the connectivity ones named above.
            ApiResponse.Error(message, 500)
        }
    }
}
