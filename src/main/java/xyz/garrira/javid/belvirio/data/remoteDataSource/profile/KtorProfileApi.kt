/*
 * Calls the profile endpoints of a remote API with Ktor and turns each reply into an ApiResponse
 * holding either a MeDto or an error message with a code. Every method builds one request, adds
 * the visitor Authorization header through a shared builder extension, and then handles the reply
 * the same way. A status below 400 is decoded as a NetworkResponse wrapper, and any other status
 * has its raw body passed to extractErrorMessage. Exceptions thrown while reading the reply become
 * messages looked up through getStringInternal, except coroutine cancellation, which is rethrown.
 * The injected HttpClient is the only state, so the calls need no particular order.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.profile

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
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
import kotlin.coroutines.cancellation.CancellationException

class KtorProfileApi(
    private val httpClient: HttpClient
) : ProfileApi {

    /**
     * Sets the Authorization header to the word Visitor, a space and then the token, so token
     * abc123 becomes Visitor abc123. Each request in this class calls it inside its builder; a
     * request built without it gets no Authorization header from this class.
     */
    private fun HttpRequestBuilder.visitor(token: String) {
        header(HttpHeaders.Authorization, "Visitor $token")
    }

    /**
     * Fetches the current profile with a GET on client/auth/me/. The path has no host, so where
     * the request goes depends on how the injected HttpClient is set up.
     */
    override suspend fun me(token: String): ApiResponse<MeDto> {
        return safeApiCall {
            // The request is sent outside the inner try, so an exception thrown while sending is
            // not seen by the catches below and goes out to safeApiCall. Those catches only cover
            // reading and decoding the reply.
            val response = httpClient.get("client/auth/me/") {
                visitor(token)
            }

            try {
                // Statuses 100 to 399 count as a reply to decode. For example, 200 takes this
                // branch, while 401 or 500 take the raw-body branch below.
                if (response.status.value < 400) {
                    val networkResponse = response.body<NetworkResponse<MeDto>>()
                    val data = networkResponse.data

                    // A 2xx status alone is not success: the wrapper's status must be exactly the
                    // string success and data must be present. A reply with status success but no
                    // data becomes an Error, and so does a reply with any other status string that
                    // does carry data.
                    if (networkResponse.status == "success" && data != null) {
                        ApiResponse.Success(data)
                    } else {
                        // The server's own message is preferred, with the generic text as
                        // fallback. The code reported is the one inside the wrapper, not the HTTP
                        // status.
                        val errorMessage = networkResponse.message ?: getStringInternal(genericErrorResource)
                        ApiResponse.Error(errorMessage, networkResponse.code)
                    }
                } else {
                    // Reading the body as text may itself fail. An empty string is then passed on,
                    // so extractErrorMessage still gets the HTTP status to work from.
                    val errorBody = try { response.body<String>() } catch (ignored: Exception) { "" }
                    val errorMessage = extractErrorMessage(errorBody, response.status.value)
                    ApiResponse.Error(errorMessage, response.status.value)
                }
            } catch (e: ClientRequestException) {
                val errorBody = try { e.response.body<String>() } catch (ignored: Exception) { "" }
                val errorMessage = extractErrorMessage(errorBody, e.response.status.value)
                ApiResponse.Error(errorMessage, e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                // A timeout is reported with code 408, the HTTP status for request timeout,
                // together with the connection timeout message.
                ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
            } catch (e: UnresolvedAddressException) {
                // An unresolved host is reported with code 0 and the no-internet message, which
                // keeps it apart from any real HTTP status.
                ApiResponse.Error(getStringInternal(noInternetResource), 0)
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the general Exception catch below. If that
                // catch took it, it would become an Error result and the coroutine would carry on
                // as if it had not been cancelled.
                throw e
            } catch (e: Exception) {
                // Classify other failures by the text of their message
                val message = e.message ?: ""
                // Branches are tried from top to bottom and the first match wins. A message
                // containing both Connection refused and timed out therefore gets the server
                // connection text. A null message becomes an empty string and falls through to the
                // generic text.
                val errorMessage = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) ->
                        getStringInternal(noInternetResource)
                    message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) ->
                        getStringInternal(serverConnectionFailedResource)
                    message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) ->
                        getStringInternal(connectionTimeoutResource)
                    message.contains("SSLException", ignoreCase = true) ->
                        getStringInternal(sslErrorResource)
                    else -> getStringInternal(genericErrorResource)
                }
                // Every cause sorted above is reported with code 500, so a caller cannot tell
                // these cases apart by code, only by message.
                ApiResponse.Error(errorMessage, 500)
            }
        }
    }

    /**
     * Sends a PATCH with both fields as given. Handles replies the same way as me.
     */
    override suspend fun update(token: String, fullName: String, bio: String): ApiResponse<MeDto> {
        return safeApiCall {
            val response = httpClient.request {
                // Sends a PATCH to the same path that me reads, with a JSON body.
                method = HttpMethod.Patch
                url("client/auth/me/")
                visitor(token)
                // Declaring JSON here lets the client's content negotiation serialize UpdateMeDto;
                // setBody with a plain object depends on that.
                contentType(ContentType.Application.Json)
                // Both fields go into every request, so there is no way to change one without also
                // sending the other.
                setBody(UpdateMeDto(fullName = fullName, bio = bio))
            }

            // As in me, the try covers only the reply handling; failures while sending go to
            // safeApiCall.
            try {
                if (response.status.value < 400) {
                    val networkResponse = response.body<NetworkResponse<MeDto>>()
                    val data = networkResponse.data

                    if (networkResponse.status == "success" && data != null) {
                        ApiResponse.Success(data)
                    } else {
                        val errorMessage = networkResponse.message ?: getStringInternal(genericErrorResource)
                        // On an update, this branch is how a server-side rejection that still came
                        // with a status below 400 reaches the caller, carrying the wrapper's code
                        // and message.
                        ApiResponse.Error(errorMessage, networkResponse.code)
                    }
                } else {
                    val errorBody = try { response.body<String>() } catch (ignored: Exception) { "" }
                    val errorMessage = extractErrorMessage(errorBody, response.status.value)
                    ApiResponse.Error(errorMessage, response.status.value)
                }
            } catch (e: ClientRequestException) {
                val errorBody = try { e.response.body<String>() } catch (ignored: Exception) { "" }
                val errorMessage = extractErrorMessage(errorBody, e.response.status.value)
                ApiResponse.Error(errorMessage, e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(getStringInternal(noInternetResource), 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Classify other failures by the text of their message
                val message = e.message ?: ""
                val errorMessage = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) ->
                        getStringInternal(noInternetResource)
                    message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) ->
                        getStringInternal(serverConnectionFailedResource)
                    message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) ->
                        getStringInternal(connectionTimeoutResource)
                    message.contains("SSLException", ignoreCase = true) ->
                        getStringInternal(sslErrorResource)
                    else -> getStringInternal(genericErrorResource)
                }
                ApiResponse.Error(errorMessage, 500)
            }
        }
    }

    /**
     * Uploads the given bytes as the new avatar in a multipart POST and returns the profile from
     * the reply.
     */
    override suspend fun uploadAvatar(token: String, jpeg: ByteArray): ApiResponse<MeDto> {
        return safeApiCall {
            // Builds a form with one part named avatar. The bytes are sent as given, with no check
            // that they really are JPEG data.
            val formData = formData {
                append("avatar", jpeg, Headers.build {
                    append(HttpHeaders.ContentType, "image/jpeg")
                    // The part's filename is always avatar.jpg, whatever the bytes came from.
                    append(HttpHeaders.ContentDisposition, "filename=\"avatar.jpg\"")
                })
            }

            val response = httpClient.request {
                method = HttpMethod.Post
                // Order inside the builder does not matter: body, URL and header are all applied
                // before the request is sent. No content type is set by hand, because
                // MultiPartFormDataContent supplies the multipart type and boundary itself.
                setBody(MultiPartFormDataContent(formData))
                url("client/auth/me/avatar/")
                visitor(token)
            }

            // From here on the reply is handled exactly as in me.
            try {
                if (response.status.value < 400) {
                    val networkResponse = response.body<NetworkResponse<MeDto>>()
                    val data = networkResponse.data

                    if (networkResponse.status == "success" && data != null) {
                        ApiResponse.Success(data)
                    } else {
                        val errorMessage = networkResponse.message ?: getStringInternal(genericErrorResource)
                        ApiResponse.Error(errorMessage, networkResponse.code)
                    }
                } else {
                    val errorBody = try { response.body<String>() } catch (ignored: Exception) { "" }
                    val errorMessage = extractErrorMessage(errorBody, response.status.value)
                    // For an upload, a rejection with a status of 400 or above, such as a body the
                    // server will not accept, surfaces here with that HTTP status as its code.
                    ApiResponse.Error(errorMessage, response.status.value)
                }
            } catch (e: ClientRequestException) {
                val errorBody = try { e.response.body<String>() } catch (ignored: Exception) { "" }
                val errorMessage = extractErrorMessage(errorBody, e.response.status.value)
                ApiResponse.Error(errorMessage, e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(getStringInternal(noInternetResource), 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Classify other failures by the text of their message
                val message = e.message ?: ""
                val errorMessage = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) ->
                        getStringInternal(noInternetResource)
                    message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) ->
                        getStringInternal(serverConnectionFailedResource)
                    message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) ->
                        getStringInternal(connectionTimeoutResource)
                    message.contains("SSLException", ignoreCase = true) ->
                        getStringInternal(sslErrorResource)
                    else -> getStringInternal(genericErrorResource)
                }
                ApiResponse.Error(errorMessage, 500)
            }
        }
    }

    /**
     * Removes the avatar with a DELETE on the same path the upload uses. The reply is still
     * expected to carry the updated profile.
     */
    override suspend fun deleteAvatar(token: String): ApiResponse<MeDto> {
        return safeApiCall {
            // No body is sent; the token alone identifies whose avatar is removed.
            val response = httpClient.request {
                method = HttpMethod.Delete
                url("client/auth/me/avatar/")
                visitor(token)
            }

            try {
                if (response.status.value < 400) {
                    // If the success body cannot be decoded as a NetworkResponse, for example
                    // because it is empty, the exception lands in the general catch below and
                    // becomes an Error with code 500.
                    val networkResponse = response.body<NetworkResponse<MeDto>>()
                    val data = networkResponse.data

                    if (networkResponse.status == "success" && data != null) {
                        ApiResponse.Success(data)
                    } else {
                        val errorMessage = networkResponse.message ?: getStringInternal(genericErrorResource)
                        ApiResponse.Error(errorMessage, networkResponse.code)
                    }
                } else {
                    val errorBody = try { response.body<String>() } catch (ignored: Exception) { "" }
                    val errorMessage = extractErrorMessage(errorBody, response.status.value)
                    ApiResponse.Error(errorMessage, response.status.value)
                }
            } catch (e: ClientRequestException) {
                val errorBody = try { e.response.body<String>() } catch (ignored: Exception) { "" }
                val errorMessage = extractErrorMessage(errorBody, e.response.status.value)
                ApiResponse.Error(errorMessage, e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(getStringInternal(noInternetResource), 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Classify other failures by the text of their message
                val message = e.message ?: ""
                val errorMessage = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) ->
                        getStringInternal(noInternetResource)
                    message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) ->
                        getStringInternal(serverConnectionFailedResource)
                    message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) ->
                        getStringInternal(connectionTimeoutResource)
                    message.contains("SSLException", ignoreCase = true) ->
                        getStringInternal(sslErrorResource)
                    else -> getStringInternal(genericErrorResource)
                }
                // Here 500 marks a failure on this side while reading the reply. It is not
                // necessarily a status the server sent.
                ApiResponse.Error(errorMessage, 500)
            }
        }
    }
}
