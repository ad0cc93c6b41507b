package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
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

/**
 * These are lambdas, so the token and device id are read again on every call rather than captured
 * once.
 */
class KtorClientBusinessApi(
    private val httpClient: HttpClient,
    private val deviceId: () -> String = { PreferencesManager.deviceId() },
    private val visitorToken: () -> String? = { PreferencesManager.getVisitorToken() },
    private val signOut: suspend () -> Unit = {
        PreferencesManager.clearAllClientSession()
        PreferencesManager.clearVisitor()
        ServiceLocator.centralStateHolder.updateVisitorData(null)
        ServiceLocator.db.clearBusinessCaches()
        DeepLinkManager.emitInvalidatedVisitorToken()
    },
) : ClientBusinessApi {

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
            httpClient.getBusinessesRequest(
                it, page, pageSize, search, category, insuranceSlug, lat, lng,
                radiusKm, cityCode, onlyClaimed, sort
            )
        }
    }

    override suspend fun getBusinessDetail(
        businessId: Long,
        lat: Double?,
        lng: Double?
    ): ApiResponse<BusinessDto> = asCustomer {
        safeApiCall {
            httpClient.getBusinessDetailRequest(businessId, it, lat, lng)
        }
    }


    // Sent without any token.
    override suspend fun getInsurances(): ApiResponse<List<InsuranceDto>> = safeApiCall {
        executeRequest<List<InsuranceDto>> {
            url("client/businesses/insurances/")
            contentType(ContentType.Application.Json)
            method = HttpMethod.Get
        }
    }


    override suspend fun requestOnlineBooking(businessId: Long): ApiResponse<RequestBookingResponseDto> = asCustomer {
        safeApiCall {
            httpClient.requestOnlineBookingRequest(businessId, it)
        }
    }


    // The token is passed in explicitly and asCustomer is not used, so a 401 here never signs out
    // or retries.
    override suspend fun setFollowing(token: String, businessId: Long, follow: Boolean): ApiResponse<FollowResponseDto> = safeApiCall {
        httpClient.setFollowingRequest(businessId, follow, token)
    }

    override suspend fun getFollowing(token: String, page: Int, pageSize: Int): ApiResponse<PaginatedResponseDto<BusinessDto>> =
        safeApiCall {
            executeRequest<PaginatedResponseDto<BusinessDto>> {
                url("client/businesses/following/")
                // Uses the "Visitor" auth scheme with the caller's token. A 401 is returned to the
                // caller as is.
                header(HttpHeaders.Authorization, "Visitor $token")
                parameter("page", page)
                parameter("page_size", pageSize)
                method = HttpMethod.Get
            }
        }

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
            val response = HttpStatement(HttpRequestBuilder().apply(block), httpClient).execute()
            // Any status below 400 is parsed as the NetworkResponse envelope. It counts as success
            // only when the status is "success" and data is non-null.
            if (response.status.value < 400) {
                val body = response.body<NetworkResponse<T>>()
                val data = body.data
                if (body.status == "success" && data != null) {
                    return ApiResponse.Success(data)
                }
                // Unit endpoints may return a success envelope with null data, so success is
                // accepted here without a payload.
                if (body.status == "success" && T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    return ApiResponse.Success(Unit as T)
                }
                // A status other than "success" inside a 2xx/3xx response is reported with the
                // envelope's own code, not the HTTP status.
                val message = body.message ?: getStringInternal(genericErrorResource)
                return ApiResponse.Error(message, body.code)
            }
            // If the error body can't be read, an empty string is used so that extractErrorMessage
            // still gets the HTTP status.
            val errorBody = try {
                response.body<String>()
            } catch (e: Exception) {
                ""
            }
            return ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (bodyError: Exception) {
                ""
            }
            val message = extractErrorMessage(errorBody, e.response.status.value)
            return ApiResponse.Error(message, e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            return ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks "no network", as distinct from any HTTP status.
            return ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: Exception) {
            // Other failures are sorted by case-insensitive matching on the message text. Every
            // one of them is reported with code 500, whatever the cause.
            val text = e.message ?: ""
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
            return ApiResponse.Error(message, 500)
        }
    }

    // Sends the stored visitor token first. If the server answers 401 to a request that carried a
    // token, the session is signed out and the call is retried once with no token. A call that
    // already had no token is never retried, so this cannot loop. The retry's result is returned
    // as is, even when it also fails.
    private suspend fun <T> asCustomer(call: suspend (token: String?) -> ApiResponse<T>): ApiResponse<T> {
        val first = visitorToken()
        val result = call(first)
        if (first != null && result is ApiResponse.Error && result.code == 401) {
            signOut()
            return call(null)
        }
        return result
    }
}
