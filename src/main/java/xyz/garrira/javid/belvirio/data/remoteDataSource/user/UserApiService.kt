package xyz.garrira.javid.belvirio.data.remoteDataSource.user

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.genericErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.data.remoteDataSource.user.model.request.CheckVersionRequestDto
import xyz.garrira.javid.belvirio.domain.model.VersionInfo

/** App-level calls that need no sign-in. */
class UserApiService(private val httpClient: HttpClient) {

    /**
     * Sends the running version code; the reply tells whether a newer or a required version
     * exists. Statuses below 400 are read as the envelope, 400 and above as text for the message.
     */
    suspend fun checkVersion(request: CheckVersionRequestDto): ApiResponse<VersionInfo> = safeApiCall {
        val response = httpClient.post("client/app/version/") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.value < 400) {
            val envelope = response.body<NetworkResponse<VersionInfo>>()
            val data = envelope.data
            if (envelope.status == "success" && data != null) ApiResponse.Success(data)
            else ApiResponse.Error(envelope.message ?: getStringInternal(genericErrorResource), envelope.code)
        } else {
            val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
            ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
        }
    }
}
