package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.get
import io.ktor.client.request.url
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ShowcaseDto

class KtorBusinessSocialApi(
    private val httpClient: HttpClient,
) : BusinessSocialApi {

    private companion object {
        const val REVIEWS_PAGE_SIZE = 10
    }

    override suspend fun showcase(businessId: Long): ApiResponse<ShowcaseDto> = safeApiCall {
        try {
            val httpResponse = httpClient.get {
                url("client/businesses/${businessId}/showcase/")
            }

            // Below 400 the body is read as a NetworkResponse envelope; 400 and above is read as
            // raw text for extractErrorMessage.
            if (httpResponse.status.value < 400) {
                val envelope = httpResponse.body<NetworkResponse<ShowcaseDto>>()
                when {
                    // A "success" status alone is not enough: a null data field falls through to
                    // the error branch, using the envelope message or the generic one.
                    envelope.status == "success" && envelope.data != null ->
                        ApiResponse.Success(envelope.data!!)
                    envelope.status == "success" &&
                        ShowcaseDto::class == kotlin.Unit::class ->
                        @Suppress("UNCHECKED_CAST")
                        ApiResponse.Success(kotlin.Unit as ShowcaseDto)
                    else ->
                        ApiResponse.Error(
                            message = envelope.message ?: getStringInternal(getGenericErrorResource()),
                            code = envelope.code,
                        )
                }
            } else {
                // An unreadable error body falls back to an empty string
                val rawBody = try {
                    httpResponse.body<String>()
                } catch (e: Exception) {
                    ""
                }
                val message = extractErrorMessage(rawBody, httpResponse.status.value)
                ApiResponse.Error(message = message, code = httpResponse.status.value)
            }
        } catch (e: ClientRequestException) {
            val rawBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            val message = extractErrorMessage(rawBody, e.response.status.value)
            ApiResponse.Error(message = message, code = e.response.status.value)
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // Timeouts report 408 so callers see a timeout whatever status the server would have
            // sent.
            ApiResponse.Error(message = getStringInternal(getConnectionTimeoutResource()), code = 408)
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            // Code 0 marks a failure with no HTTP exchange, distinct from any real status.
            ApiResponse.Error(message = getStringInternal(getNoInternetResource()), code = 0)
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // The message text is matched because wrapped exceptions escape the typed catches
            // above; the first match wins, so a message with both "Connection refused" and "timed
            // out" counts as a connection failure.
            val friendlyMessage = when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())
                msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())
                msg.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())
                else -> getStringInternal(getGenericErrorResource())
            }
            // Every failure reaching this catch reports 500, whatever its real cause.
            ApiResponse.Error(message = friendlyMessage, code = 500)
        }
    }

}
