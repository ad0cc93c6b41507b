package xyz.garrira.javid.belvirio.feature.stories

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.genericErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.safeApiCall

/**
 * Story calls of the client API. A token, when given, goes out as `Authorization: Visitor <token>`
 * so the server can mark followed businesses.
 */
class StoryApi(private val httpClient: HttpClient) {

    /** The ring row for the explore screen, for [cityCode] when one is chosen. */
    suspend fun feed(cityCode: Int?, token: String?): ApiResponse<StoryFeedDto> =
        getEnvelope("client/stories/feed/", token) {
            if (cityCode != null) parameter("city_code", cityCode)
        }

    /** Ids of the businesses that have live stories. */
    suspend fun active(): ApiResponse<ActiveStoriesDto> = getEnvelope("client/stories/active/", null)

    /** The platform's own stories, shown under business id 0. */
    suspend fun platform(): ApiResponse<BusinessStoriesDto> = getEnvelope("client/stories/platform/", null)

    /** One business's stories; with a [token] the reply says whether the visitor follows it. */
    suspend fun forBusiness(businessId: Long, token: String?): ApiResponse<BusinessStoriesDto> =
        getEnvelope("client/stories/business/$businessId/", token)

    // Statuses below 400 are read as the envelope and succeed only with "success" and data; 400
    // and above read the body as text for the message. Failures of the request go to safeApiCall.
    private suspend inline fun <reified T> getEnvelope(
        path: String,
        token: String?,
        crossinline query: HttpRequestBuilder.() -> Unit = {},
    ): ApiResponse<T> = safeApiCall {
        val response = httpClient.get(path) {
            if (token != null) header(HttpHeaders.Authorization, "Visitor $token")
            query()
        }
        if (response.status.value < 400) {
            val envelope = response.body<NetworkResponse<T>>()
            val data = envelope.data
            if (envelope.status == "success" && data != null) ApiResponse.Success(data)
            else ApiResponse.Error(envelope.message ?: getStringInternal(genericErrorResource), envelope.code)
        } else {
            val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
            ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
        }
    }
}
