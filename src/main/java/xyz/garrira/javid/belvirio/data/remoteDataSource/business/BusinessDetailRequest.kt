package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto

internal suspend inline fun KtorClientBusinessApi.requestBusinessDetail(
	businessId: Long,
	token: String?,
	lat: Double?,
	lng: Double?
): ApiResponse<BusinessDto> {
	val statement = httpClient.prepareGet("client/businesses/$businessId/") {
		contentType(ContentType.Application.Json)
		// The token goes out with the "Visitor" scheme and is omitted when null.
		token?.let { header(HttpHeaders.Authorization, "Visitor $it") }
		// lat and lng are added independently, so one may be sent without the other.
		lat?.let { parameter("lat", it) }
		lng?.let { parameter("lng", it) }
	}

	val response: HttpResponse = statement.execute()

	try {
		// Any status below 400, including 3xx, is read as a NetworkResponse envelope; only 4xx and
		// 5xx take the raw-text error path.
		if (response.status.value < 400) {
			val body = response.body<NetworkResponse<BusinessDto>>()
			// A "success" status with null data is still returned as an Error.
			return if (body.status == "success" && body.data != null) {
				ApiResponse.Success(body.data)
			} else if (body.status == "success" && BusinessDto::class == Unit::class) {
				@Suppress("UNCHECKED_CAST")
				ApiResponse.Success(Unit as BusinessDto)
			} else {
				ApiResponse.Error(body.message ?: getGenericErrorResource().getStringInternal(), body.code)
			}
		} else {
			// An unreadable error body becomes "", so extractErrorMessage works from the status
			// code alone.
			val errorBody = try { response.body<String>() } catch (e: Exception) { "" }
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
		// Code 0 marks that no server was reached.
		return ApiResponse.Error(getNoInternetResource().getStringInternal(), 0)
	} catch (e: Exception) {
		// Classify other failures by their message text
		val msg = e.message ?: ""
		// First match wins, so a message naming both a host lookup and a refused connection is
		// reported as no internet.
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

		// Every failure classified here is reported as 500, whatever its cause.
		return ApiResponse.Error(friendlyMessage, 500)
	}
}
