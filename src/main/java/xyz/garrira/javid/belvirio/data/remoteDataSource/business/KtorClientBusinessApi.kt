/*
 * Implements the client-facing business endpoints over a Ktor HttpClient and turns each call into
 * an ApiResponse Success or Error. Public methods build relative paths under client/businesses/
 * and wrap the work in safeApiCall. Those that accept an optional visitor token go through
 * asCustomer, which sends the stored token as a "Visitor" Authorization header and, on a 401,
 * signs out and retries once without it. Each request helper unwraps a NetworkResponse envelope
 * whose status must be "success", and reads the raw body on HTTP 400 and above for
 * extractErrorMessage. Transport exceptions map to localized messages with the codes 408, 0 or
 * 500, and cancellation is always rethrown.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.core.network.connectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.genericErrorResource
import xyz.garrira.javid.belvirio.core.network.getConnectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.getGenericErrorResource
import xyz.garrira.javid.belvirio.core.network.getNoInternetResource
import xyz.garrira.javid.belvirio.core.network.getServerConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.getSslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.core.network.noInternetResource
import xyz.garrira.javid.belvirio.core.network.safeApiCall
import xyz.garrira.javid.belvirio.core.network.serverConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.sslErrorResource
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.ContentReportRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.FollowResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.InsuranceDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.RequestBookingResponseDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * The constructor lambdas run on every use, not once, so a visitor token saved or cleared after
 * construction is seen by the next request. The default signOut clears the client session, the
 * visitor record and the stored visitor token, and asCustomer calls it before its anonymous retry.
 * deviceId is read only by the online-booking request.
 */
class KtorClientBusinessApi(
    private val httpClient: HttpClient,
    private val deviceId: () -> String = { PreferencesManager.deviceId() },
    private val visitorToken: () -> String? = { PreferencesManager.getVisitorToken() },
    private val signOut: suspend () -> Unit = {
        PreferencesManager.clearAllClientSession()
        PreferencesManager.clearVisitor()
        clearVisitorToken()
    },
) : ClientBusinessApi {

    // Routed through asCustomer: the list is first requested with the stored visitor token and, if
    // that gives a 401, requested again anonymously after sign-out. Filters and paging pass
    // straight to getBusinessesRequest, which decides which of them become query parameters.
    override suspend fun getBusinesses(
        page: Int,
        pageSize: Int,
        search: String?,
        category: String?,
        insuranceSlug: String?,
        lat: Double?,
        lng: Double?,
        radiusKm: Double?,
        cityCode: Int?,
        onlyClaimed: Boolean,
        sort: String?
    ): ApiResponse<PaginatedResponseDto<BusinessDto>> = asCustomer {
        safeApiCall {
            // it is the token chosen by asCustomer, and it is null on the anonymous attempt.
            httpClient.getBusinessesRequest(
                it, page, pageSize, search, category, insuranceSlug, lat, lng,
                radiusKm, cityCode, onlyClaimed, sort
            )
        }
    }

    // The detail lookup follows the same token-then-anonymous pattern. lat and lng are forwarded
    // and omitted from the query when null.
    override suspend fun getBusinessDetail(
        businessId: Long,
        lat: Double?,
        lng: Double?
    ): ApiResponse<BusinessDto> = asCustomer {
        safeApiCall {
            httpClient.getBusinessDetailRequest(businessId, it, lat, lng)
        }
    }


    // Insurances are fetched with no Authorization header and outside asCustomer, so no token is
    // read and no sign-out can happen here.
    override suspend fun getInsurances(): ApiResponse<List<InsuranceDto>> = safeApiCall {
        // The explicit type argument fixes T, which executeRequest needs in order to decode the
        // envelope as a list of InsuranceDto.
        executeRequest<List<InsuranceDto>> {
            url("client/businesses/insurances/")
            contentType(ContentType.Application.Json)
            method = HttpMethod.Get
        }
    }


    // Online booking also goes through asCustomer; requestOnlineBookingRequest adds the device id
    // header.
    override suspend fun requestOnlineBooking(businessId: Long): ApiResponse<RequestBookingResponseDto> = asCustomer {
        safeApiCall {
            httpClient.requestOnlineBookingRequest(businessId, it)
        }
    }


    // The token is supplied by the caller, not read from storage, and asCustomer is not used, so a
    // 401 comes back as an Error with no sign-out or retry.
    override suspend fun setFollowing(token: String, businessId: Long, follow: Boolean): ApiResponse<FollowResponseDto> = safeApiCall {
        httpClient.setFollowingRequest(businessId, follow, token)
    }

    // Like setFollowing, this always sends the caller's token and does not retry on 401. Paging
    // goes out as the page and page_size query parameters.
    override suspend fun getFollowing(token: String, page: Int, pageSize: Int): ApiResponse<PaginatedResponseDto<BusinessDto>> =
        safeApiCall {
            executeRequest<PaginatedResponseDto<BusinessDto>> {
                url("client/businesses/following/")
                header(HttpHeaders.Authorization, "Visitor $token")
                parameter("page", page)
                parameter("page_size", pageSize)
                method = HttpMethod.Get
            }
        }

    // The report endpoint returns no data, so T is Unit, and executeRequest's Unit branch turns a
    // "success" envelope with null data into Success(Unit). No Authorization header is set.
    override suspend fun reportBusiness(
        businessId: Long,
        reason: String,
        detail: String,
    ): ApiResponse<Unit> = safeApiCall {
        executeRequest<Unit> {
            method = HttpMethod.Post
            url("client/businesses/$businessId/report/")
            contentType(ContentType.Application.Json)
            setBody(ContentReportRequestDto(reason, detail))
        }
    }

    // Sends the request and maps the response envelope, HTTP errors and transport failures to an ApiResponse.
    private suspend inline fun <reified T> executeRequest(block: HttpRequestBuilder.() -> Unit): ApiResponse<T> {
        try {
            // HttpStatement.execute returns 4xx and 5xx responses rather than throwing unless the
            // client is set to raise on them, so a status check and a ClientRequestException
            // handler are both present.
            val response = HttpStatement(HttpRequestBuilder().apply(block), httpClient).execute()
            // Below 400, the envelope's own status field decides the outcome. For example, HTTP
            // 200 with status "error" still becomes an Error carrying the envelope's message and
            // code.
            if (response.status.value < 400) {
                val body = response.body<NetworkResponse<T>>()
                val data = body.data
                if (body.status == "success" && data != null) {
                    return ApiResponse.Success(data)
                }
                // Reached only when data is null. For T = Unit a bare "success" is enough, while
                // any other T with null data falls through to the error below.
                if (body.status == "success" && T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    return ApiResponse.Success(Unit as T)
                }
                // When the envelope has no message, the localized generic error text is used.
                val message = body.message ?: getStringInternal(genericErrorResource)
                return ApiResponse.Error(message, body.code)
            }
            // From 400 up, the raw body is read as text. If that read fails, an empty string is
            // passed so extractErrorMessage still receives the status code.
            val errorBody = try {
                response.body<String>()
            } catch (e: Exception) {
                ""
            }
            // Here the Error code is the HTTP status, whereas the branch above uses the envelope's
            // own code.
            return ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (bodyError: Exception) {
                ""
            }
            // This is the same body-then-status extraction as the 400+ branch, for clients that
            // throw on 4xx instead of returning the response.
            val message = extractErrorMessage(errorBody, e.response.status.value)
            return ApiResponse.Error(message, e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts get the fixed code 408 and unresolved hosts get code 0, so callers can tell
            // them from HTTP statuses by code alone.
            return ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            return ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic Exception handler; otherwise a cancelled
            // coroutine would be reported as a 500 Error instead of cancelling.
            throw e
        } catch (e: Exception) {
            val text = e.message ?: ""
            // Substring checks ignore case and the first matching branch wins. For example,
            // "java.net.ConnectException: connect timed out" hits the connection branch before the
            // timeout one and yields the server-connection-failed text.
            val message = when {
                text.contains("UnresolvedAddressException", true) || text.contains("Unable to resolve host", true) ->
                    getStringInternal(noInternetResource)
                text.contains("ConnectException", true) || text.contains("Connection refused", true) ->
                    getStringInternal(serverConnectionFailedResource)
                text.contains("SocketTimeoutException", true) || text.contains("timed out", true) ->
                    getStringInternal(connectionTimeoutResource)
                text.contains("SSLException", true) ->
                    getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            // Every failure classified by text gets code 500, whichever message was picked.
            return ApiResponse.Error(message, 500)
        }
    }

    // Runs call at most twice. With a stored token T1, call(T1) runs first. If it returns an Error
    // with code 401, signOut runs and then call(null) runs once more, and its result is returned
    // as is, even if it is another 401. With no stored token, call(null) runs once and any 401 is
    // returned directly.
    private suspend fun <T> asCustomer(call: suspend (token: String?) -> ApiResponse<T>): ApiResponse<T> {
        val first = visitorToken()
        val result = call(first)
        if (first != null && result is ApiResponse.Error && result.code == 401) {
            // Sign-out comes before the retry, so later requests that read visitorToken also go
            // out without the old token.
            signOut()
            return call(null)
        }
        return result
    }

    private suspend fun HttpClient.getBusinessesRequest(
        token: String?,
        page: Int,
        pageSize: Int,
        search: String?,
        category: String?,
        insuranceSlug: String?,
        lat: Double?,
        lng: Double?,
        radiusKm: Double?,
        cityCode: Int?,
        onlyClaimed: Boolean,
        sort: String?,
    ): ApiResponse<PaginatedResponseDto<BusinessDto>> = try {
        val response = httpClient.get("client/businesses/") {
            contentType(ContentType.Application.Json)
            // A null token sends no Authorization header at all, which is the case on asCustomer's
            // anonymous retry.
            if (token != null) {
                header(HttpHeaders.Authorization, "Visitor $token")
            }

            // page and page_size are always sent. Each filter below is added only when it carries
            // a value.
            parameter("page", page)
            parameter("page_size", pageSize)

            // Blank strings count as absent: search = "  " adds no search parameter, and a null or
            // blank insuranceSlug adds no insurance parameter.
            if (!search.isNullOrBlank()) parameter("search", search)
            if (!category.isNullOrBlank()) parameter("category", category)
            if (!insuranceSlug.isNullOrBlank()) parameter("insurance", insuranceSlug)
            if (lat != null) parameter("lat", lat)
            if (lng != null) parameter("lng", lng)
            if (radiusKm != null) parameter("radius_km", radiusKm)
            if (cityCode != null) parameter("city_code", cityCode)
            // only_claimed is sent only as true. A false value omits the parameter rather than
            // sending only_claimed=false.
            if (onlyClaimed) parameter("only_claimed", true)
            if (!sort.isNullOrBlank()) parameter("sort", sort)
        }

        if (response.status.value < 400) {
            val envelope = response.body<NetworkResponse<PaginatedResponseDto<BusinessDto>>>()
            // takeIf keeps data only under status "success". Both "success" with null data and
            // non-null data under another status end in an Error with the envelope's code.
            envelope.data
                ?.takeIf { envelope.status == "success" }
                ?.let { ApiResponse.Success(it) }
                ?: ApiResponse.Error(envelope.message ?: getStringInternal(getGenericErrorResource()), envelope.code)
        } else {
            val errorBody = try {
                response.body<String>()
            } catch (_: Exception) {
                ""
            }
            // Error bodies take the same text-then-extract route as executeRequest, with the HTTP
            // status as the code.
            ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
        }
    } catch (e: ClientRequestException) {
        val errorBody = try {
            e.response.body<String>()
        } catch (_: Exception) {
            ""
        }
        ApiResponse.Error(extractErrorMessage(errorBody, e.response.status.value), e.response.status.value)
    } catch (e: HttpRequestTimeoutException) {
        // The exception mapping matches executeRequest: 408 for timeouts, 0 for unresolved hosts,
        // cancellation rethrown, and message-text classification with code 500 for the rest.
        ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
    } catch (e: UnresolvedAddressException) {
        ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = e.message ?: ""
        // Branch order decides overlaps: a message that names both a refused connection and a
        // timeout is reported as a server connection failure.
        val errorMsg = when {
            message.contains("UnresolvedAddressException", ignoreCase = true) ||
                message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(getNoInternetResource())

            message.contains("ConnectException", ignoreCase = true) ||
                message.contains("Connection refused", ignoreCase = true) -> getStringInternal(getServerConnectionFailedResource())

            message.contains("SocketTimeoutException", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) -> getStringInternal(getConnectionTimeoutResource())

            message.contains("SSLException", ignoreCase = true) -> getStringInternal(getSslErrorResource())

            else -> getStringInternal(getGenericErrorResource())
        }
        ApiResponse.Error(errorMsg, 500)
    }

    // The statement is built and executed before the try block, so exceptions raised while sending
    // are not caught by the handlers below and leave this method.
    private suspend inline fun HttpClient.getBusinessDetailRequest(
        businessId: Long,
        token: String?,
        lat: Double?,
        lng: Double?
    ): ApiResponse<BusinessDto> {
        val statement = httpClient.prepareGet("client/businesses/$businessId/") {
            contentType(ContentType.Application.Json)
            // The Authorization header and the lat and lng parameters are each added only when
            // non-null.
            token?.let { header(HttpHeaders.Authorization, "Visitor $it") }
            lat?.let { parameter("lat", it) }
            lng?.let { parameter("lng", it) }
        }

        val response: HttpResponse = statement.execute()

        try {
            if (response.status.value < 400) {
                val body = response.body<NetworkResponse<BusinessDto>>()
                // Both conditions are needed: a "success" envelope without data becomes an Error
                // with the envelope's message or the generic text.
                return if (body.status == "success" && body.data != null) {
                    ApiResponse.Success(body.data)
                } else {
                    ApiResponse.Error(body.message ?: getGenericErrorResource().getStringInternal(), body.code)
                }
            } else {
                val errorBody = try { response.body<String>() } catch (e: Exception) { "" }
                // The raw text, empty if it could not be read, feeds the message, and the HTTP
                // status becomes the Error code.
                val errorMessage = errorBody.extractErrorMessage(response.status.value)
                return ApiResponse.Error(errorMessage, response.status.value)
            }


        } catch (e: ClientRequestException) {

            val errorBody = try { e.response.body<String>() } catch (ex: Exception) { "" }
            val errorMessage = errorBody.extractErrorMessage(e.response.status.value)
            return ApiResponse.Error(errorMessage, e.response.status.value)

        } catch (e: HttpRequestTimeoutException) {
            return ApiResponse.Error(getConnectionTimeoutResource().getStringInternal(), 408)

        } catch (e: UnresolvedAddressException) {
            return ApiResponse.Error(getNoInternetResource().getStringInternal(), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Classify other failures by their message text
            val msg = e.message ?: ""
            val friendlyMessage = when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getNoInternetResource().getStringInternal()

                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    getServerConnectionFailedResource().getStringInternal()

                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    getConnectionTimeoutResource().getStringInternal()

                msg.contains("SSLException", ignoreCase = true) ->
                    getSslErrorResource().getStringInternal()

                else -> getGenericErrorResource().getStringInternal()
            }

            // As in the other helpers, a failure classified by text carries code 500.
            return ApiResponse.Error(friendlyMessage, 500)
        }
    }

    /**
     * Sends a visitor's online booking request for a business.
     * POST client/businesses/{businessId}/request-booking/.
     */
    @Suppress("SpellCheckingInspection")
    private suspend fun HttpClient.requestOnlineBookingRequest(
        businessId: Long,
        accessToken: String?,
    ): ApiResponse<RequestBookingResponseDto> {
        // businessId is embedded in the path: for businessId = 42 the request goes to
        // client/businesses/42/request-booking/.
        val completeUrl = "client/businesses/$businessId/request-booking/"

        val requestBuilder = HttpRequestBuilder()
        requestBuilder.method = HttpMethod.Post
        requestBuilder.url(completeUrl)
        requestBuilder.contentType(ContentType.Application.Json)
        // On asCustomer's anonymous retry the token is null, and the request then carries
        // X-Device-Id but no Authorization header.
        if (accessToken != null) {
            requestBuilder.header(HttpHeaders.Authorization, "Visitor $accessToken")
        }
        // deviceId() is called here on every request, so the device id currently stored is the one
        // sent.
        requestBuilder.header("X-Device-Id", deviceId())

        // Failures while executing the request itself are not handled here.
        val clientResponse = HttpStatement(requestBuilder, httpClient).execute()

        return try {
            // Statuses of 400 and above skip envelope decoding and go to toErrorResponse, which
            // uses the HTTP status as the code.
            if (clientResponse.status.value >= 400) {
                clientResponse.toErrorResponse()
            } else {
                val responseBody =
                    clientResponse.body<NetworkResponse<RequestBookingResponseDto>>()
                // Success needs both a "success" status and non-null data; a "success" with null data
                // falls through to the error branch.
                if (responseBody.status == "success" && responseBody.data != null) {
                    ApiResponse.Success(data = responseBody.data)
                } else {
                    ApiResponse.Error(
                        message =
                            responseBody.message
                                ?: getStringInternal(getGenericErrorResource()),
                        code = responseBody.code,
                    )
                }
            }
        } catch (e: ClientRequestException) {
            // A thrown 4xx carries its response, which is converted the same way as a returned
            // one.
            e.response.toErrorResponse()
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(
                message = getStringInternal(getConnectionTimeoutResource()),
                code = 408,
            )
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(
                message = getStringInternal(getNoInternetResource()),
                code = 0,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Remaining exceptions go to toApiResponse, which classifies them by message text and
            // always gives code 500.
            e.toApiResponse()
        }
    }

    /**
     * Follow or unfollow a business.
     * POST client/businesses/{id}/follow/ to follow
     * DELETE client/businesses/{id}/follow/ to unfollow
     */
    private suspend fun HttpClient.setFollowingRequest(
        businessId: Long,
        follow: Boolean,
        token: String
    ): ApiResponse<FollowResponseDto> {
        // Following and unfollowing share one URL and differ only by verb: follow = true sends
        // POST and false sends DELETE. No content type or body is set.
        val url = "client/businesses/$businessId/follow/"

        // The request itself is sent outside the try; only the response handling is guarded
        val response: HttpResponse = if (follow) {
            httpClient.post(url) {
                header(HttpHeaders.Authorization, "Visitor $token")
            }
        } else {
            httpClient.delete(url) {
                header(HttpHeaders.Authorization, "Visitor $token")
            }
        }

        // Below 400, success needs status "success" and non-null data; anything else becomes an
        // Error with the envelope's code.
        return try {
            if (response.status.value < 400) {
                val envelope = response.body<NetworkResponse<FollowResponseDto>>()
                if (envelope.status == "success" && envelope.data != null) {
                    ApiResponse.Success(envelope.data)
                } else {
                    ApiResponse.Error(
                        envelope.message ?: getStringInternal(genericErrorResource),
                        envelope.code
                    )
                }
            } else {
                val errorBody = try {
                    response.body<String>()
                } catch (bodyError: Exception) {
                    ""
                }
                ApiResponse.Error(
                    extractErrorMessage(errorBody, response.status.value),
                    response.status.value
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Two type checks on the same exception pick the message and the code, keeping them
            // paired. A timeout gives the timeout text with 408, an unresolved address gives the
            // no-internet text with 0, and a ClientRequestException gives its extracted body text
            // with its HTTP status.
            ApiResponse.Error(
                when (e) {
                    is io.ktor.client.plugins.ClientRequestException -> {
                        val errorBody = try {
                            e.response.body<String>()
                        } catch (bodyError: Exception) {
                            ""
                        }
                        extractErrorMessage(errorBody, e.response.status.value)
                    }
                    is HttpRequestTimeoutException -> getStringInternal(connectionTimeoutResource)
                    is UnresolvedAddressException -> getStringInternal(noInternetResource)
                    else -> {
                        // Other exceptions fall back to substring matching in the same order as
                        // the other helpers, and the second when codes them 500.
                        val errorMessage = e.message.orEmpty()
                        when {
                            errorMessage.contains("UnresolvedAddressException", true) ||
                                    errorMessage.contains("Unable to resolve host", true) ->
                                getStringInternal(noInternetResource)
                            errorMessage.contains("ConnectException", true) ||
                                    errorMessage.contains("Connection refused", true) ->
                                getStringInternal(serverConnectionFailedResource)
                            errorMessage.contains("SocketTimeoutException", true) ||
                                    errorMessage.contains("timed out", true) ->
                                getStringInternal(connectionTimeoutResource)
                            errorMessage.contains("SSLException", true) ->
                                getStringInternal(sslErrorResource)
                            else -> getStringInternal(genericErrorResource)
                        }
                    }
                },
                when (e) {
                    is io.ktor.client.plugins.ClientRequestException -> e.response.status.value
                    is HttpRequestTimeoutException -> 408
                    is UnresolvedAddressException -> 0
                    else -> 500
                }
            )
        }
    }
}

/**
 * requestOnlineBookingRequest uses this for both returned and thrown error responses. Its result
 * type is fixed to RequestBookingResponseDto, so it serves only that request.
 */
private suspend fun HttpResponse.toErrorResponse(): ApiResponse<RequestBookingResponseDto> {
    // An unreadable body is treated as empty.
    val responseBodyString =
        try {
            body<String>()
        } catch (e: Exception) {
            ""
        }
    // The HTTP status is passed to extractErrorMessage and also used as the Error code.
    val statusCode = status.value
    val errorMessage =
        extractErrorMessage(
            responseBodyString = responseBodyString,
            statusCode = statusCode,
        )
    return ApiResponse.Error(
        message = errorMessage,
        code = statusCode,
    )
}

// Maps any other failure to a localized message by inspecting the exception text.
private suspend fun Exception.toApiResponse(): ApiResponse<RequestBookingResponseDto> {
    // A null exception message becomes an empty string, which matches no branch and yields the
    // generic error text.
    val errorMessage = message ?: ""
    val errorString =
        when {
            errorMessage.contains("UnresolvedAddressException", ignoreCase = true) ||
                errorMessage.contains("Unable to resolve host", ignoreCase = true) ->
                getStringInternal(getNoInternetResource())

            errorMessage.contains("ConnectException", ignoreCase = true) ||
                errorMessage.contains("Connection refused", ignoreCase = true) ->
                getStringInternal(getServerConnectionFailedResource())

            errorMessage.contains("SocketTimeoutException", ignoreCase = true) ||
                errorMessage.contains("timed out", ignoreCase = true) ->
                getStringInternal(getConnectionTimeoutResource())

            errorMessage.contains("SSLException", ignoreCase = true) ->
                getStringInternal(getSslErrorResource())

            else ->
                getStringInternal(getGenericErrorResource())
        }
    // Code 500 is returned whichever message was chosen.
    return ApiResponse.Error(
        message = errorString,
        code = 500,
    )
}

/**
 * This is the last step of the default signOut in KtorClientBusinessApi. It writes a null visitor
 * token through PreferencesManager.
 */
internal suspend fun clearVisitorToken() {
    PreferencesManager.setVisitorToken(null)
}
