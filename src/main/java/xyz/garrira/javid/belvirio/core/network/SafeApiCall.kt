package xyz.garrira.javid.belvirio.core.network

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import javax.net.ssl.SSLException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one request; an exception thrown while executing it becomes an [ApiResponse.Error]:
 * timeout 408, unresolved host 0, refused connection / SSL / anything else 500. Cancellation is
 * passed on.
 */
suspend fun <T> safeApiCall(block: suspend () -> ApiResponse<T>): ApiResponse<T> =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        when (e) {
            // Before ConnectException: Ktor's connect timeout is a ConnectException.
            is HttpRequestTimeoutException, is SocketTimeoutException,
            is io.ktor.client.network.sockets.ConnectTimeoutException ->
                ApiResponse.Error(connectionTimeoutResource, 408)
            is UnresolvedAddressException, is UnknownHostException -> ApiResponse.Error(noInternetResource, 0)
            is ConnectException -> ApiResponse.Error(serverConnectionFailedResource, 500)
            is SSLException -> ApiResponse.Error(sslErrorResource, 500)
            else -> ApiResponse.Error(genericErrorResource, 500)
        }
    }
