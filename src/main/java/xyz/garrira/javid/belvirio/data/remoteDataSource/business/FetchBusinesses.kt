package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import java.nio.channels.UnresolvedAddressException

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.core.network.extractErrorMessage
import xyz.garrira.javid.belvirio.core.network.getConnectionTimeoutResource
import xyz.garrira.javid.belvirio.core.network.getGenericErrorResource
import xyz.garrira.javid.belvirio.core.network.getNoInternetResource
import xyz.garrira.javid.belvirio.core.network.getServerConnectionFailedResource
import xyz.garrira.javid.belvirio.core.network.getSslErrorResource
import xyz.garrira.javid.belvirio.core.network.getStringInternal
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto

private suspend fun KtorClientBusinessApi.fetchBusinesses(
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
        if (token != null) {
            // With a null token the request goes out without an Authorization header.
            header(HttpHeaders.Authorization, "Visitor $token")
        }

        parameter("page", page)
        parameter("page_size", pageSize)

        // Null or blank filters are left out of the query rather than sent empty.
        if (!search.isNullOrBlank()) parameter("search", search)
        if (!category.isNullOrBlank()) parameter("category", category)
        if (!insuranceSlug.isNullOrBlank()) parameter("insurance", insuranceSlug)
        if (lat != null) parameter("lat", lat)
        if (lng != null) parameter("lng", lng)
        if (radiusKm != null) parameter("radius_km", radiusKm)
        if (cityCode != null) parameter("city_code", cityCode)
        // Only true is sent; false means no filter.
        if (onlyClaimed) parameter("only_claimed", true)
        if (!sort.isNullOrBlank()) parameter("sort", sort)
    }

    // Any status below 400 is parsed as the success envelope.
    if (response.status.value < 400) {
        val net = response.body<NetworkResponse<PaginatedResponseDto<BusinessDto>>>()
        // A 2xx or 3xx reply still fails unless the envelope says "success" and carries data;
        // otherwise its message and code are returned, with the generic text when the message is
        // null.
        net.data
            ?.takeIf { net.status == "success" }
            ?.let { ApiResponse.Success(it) }
            ?: run {
                if (net.status == "success" && PaginatedResponseDto::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResponse.Success(Unit as PaginatedResponseDto<BusinessDto>)
                } else {
                    ApiResponse.Error(net.message ?: getStringInternal(getGenericErrorResource()), net.code)
                }
            }
    } else {
        // An unreadable error body becomes an empty string, so the message is built from the
        // status code alone.
        val errorBody = try {
            response.body<String>()
        } catch (_: Exception) {
            ""
        }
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
    // Timeouts report 408 even though no response arrived.
    ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
} catch (e: UnresolvedAddressException) {
    // Code 0 marks a failure with no HTTP status, here an unresolved host.
    ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
} catch (e: Exception) {
    val message = e.message ?: ""
    // Matches on message text, so a failure not thrown as a typed exception is still sorted into
    // no-internet, refused, timeout or SSL text; every such case reports code 500.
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
