/*
 * Calls the business social endpoints over Ktor (a business's showcase, review summary and paged
 * reviews, plus the visitor's own review, reports and pending reviews) and turns every outcome
 * into an ApiResponse. Each method builds one request inside safeApiCall. A status below 400 is
 * decoded as a NetworkResponse envelope, and the result is Success only when its status is
 * "success" and data is present. A status of 400 or above reads the raw body text and hands it,
 * with the status, to extractErrorMessage. Thrown failures become fixed codes: 408 for a request
 * timeout, 0 for an unresolved address, and 500 for anything else, whose message is chosen by
 * matching substrings in the exception text. The methods share only the injected HttpClient and
 * the constants, and need no call order.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import kotlin.text.contains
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PendingReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewReportRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewSummaryDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ShowcaseDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Ktor implementation of [BusinessSocialApi]. The review listing call
 * requests reviews for one business and maps the outcome, including HTTP
 * and network failures, to an [ApiResponse].
 */
// Ktor-backed implementation of BusinessSocialApi.
// The pendingReviews call fetches pending reviews over HTTP and maps every outcome to an ApiResponse.
class KtorBusinessSocialApi(
    private val httpClient: HttpClient,
) : BusinessSocialApi {

    /**
     * Constants read by the methods below.
     */
    private companion object {
        /**
         * Sent as page_size with every reviews() request, so callers choose only the page number,
         * never the page length.
         */
        const val REVIEWS_PAGE_SIZE = 10
        /**
         * Used only by deleteReview; with businessId 42 it builds
         * client/reviews/business/42/mine/, the same relative path the other review methods write
         * out in full.
         */
        private const val API_BASE_URL = "client/"
    }

    /**
     * Unlike most methods here, the request is sent inside the try, so failures while sending
     * (timeouts, unresolved hosts, refused connections) are mapped by the catch clauses below
     * instead of reaching safeApiCall.
     */
    override suspend fun showcase(businessId: Long): ApiResponse<ShowcaseDto> = safeApiCall {
        try {
            val httpResponse = httpClient.get {
                // Relative path built from the id; businessId 7 gives
                // client/businesses/7/showcase/.
                url("client/businesses/${businessId}/showcase/")
            }

            // Any status under 400, 3xx included, is read as an envelope; a 200 whose envelope
            // says "error" still ends as Error carrying the envelope's own code, not the HTTP
            // status.
            if (httpResponse.status.value < 400) {
                // Decoding can throw on a body that does not fit NetworkResponse<ShowcaseDto>;
                // that exception falls to the catch-all and is reported with code 500.
                val envelope = httpResponse.body<NetworkResponse<ShowcaseDto>>()
                when {
                    // Both checks are needed: a "success" envelope with null data still becomes
                    // Error, with the envelope message or, if that is null, the generic text.
                    envelope.status == "success" && envelope.data != null ->
                        ApiResponse.Success(envelope.data)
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
                // The HTTP status is passed to extractErrorMessage and also kept as the Error
                // code, so callers can branch on a 401 or 404 whatever the message text says.
                val message = extractErrorMessage(rawBody, httpResponse.status.value)
                ApiResponse.Error(message = message, code = httpResponse.status.value)
            }
        } catch (e: ClientRequestException) {
            // Ktor raises ClientRequestException for 4xx responses when response validation is on;
            // it carries the failed response, so its body and status are read just as in the
            // branch above.
            val rawBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            val message = extractErrorMessage(rawBody, e.response.status.value)
            ApiResponse.Error(message = message, code = e.response.status.value)
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // A Ktor request timeout is given the fixed code 408, the HTTP Request Timeout value,
            // although no response arrived.
            ApiResponse.Error(message = getStringInternal(getConnectionTimeoutResource()), code = 408)
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            // Code 0 lies outside the HTTP status range, so a host that could not be resolved
            // cannot be mistaken for a status the server sent.
            ApiResponse.Error(message = getStringInternal(getNoInternetResource()), code = 0)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; without it the catch-all below
            // would turn a cancelled call into an Error. It has to stay above the Exception
            // clause, because the first matching clause wins.
            throw e
        } catch (e: Exception) {
            // A null message becomes the empty string, which matches no pattern and falls to the
            // generic text.
            val msg = e.message ?: ""
            // Patterns are tested top to bottom, ignoring case, and the first match decides: "Read
            // timed out" gives the timeout text, while a message holding both "Connection refused"
            // and "timed out" gives the connection-failed text.
            val friendlyMessage = when {
                // Catches resolution failures that arrive wrapped in another exception type, whose
                // message still names the original class or carries the resolver's wording.
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())
                msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())
                // Matched as a substring, so a message naming javax.net.ssl.SSLException picks the
                // SSL text.
                msg.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())
                else -> getStringInternal(getGenericErrorResource())
            }
            // Every failure classified here gets code 500, so a timeout found only in the message
            // text is reported as 500 rather than the 408 of the typed clause.
            ApiResponse.Error(message = friendlyMessage, code = 500)
        }
    }

    /**
     * The GET is sent before the try, so exceptions raised while sending are not handled by these
     * catch clauses and propagate to safeApiCall; the clauses cover only reading and decoding the
     * response.
     */
    override suspend fun reviewSummary(businessId: Long): ApiResponse<ReviewSummaryDto> =
        safeApiCall {
            val response: HttpResponse =
                httpClient.get("client/reviews/business/$businessId/summary/")

            try {
                if (response.status.value < 400) {
                    val networkResponse: NetworkResponse<ReviewSummaryDto> =
                        response.body()

                    if (networkResponse.status == "success" && networkResponse.data != null) {
                        // The labelled return leaves the safeApiCall lambda early with Success;
                        // without it the Error below would be the lambda's last expression for
                        // every envelope, successful or not.
                        return@safeApiCall ApiResponse.Success(networkResponse.data)
                    }

                    ApiResponse.Error(
                        networkResponse.message ?: getStringInternal(getGenericErrorResource()),
                        networkResponse.code,
                    )
                } else {
                    // If the error body cannot be read as text, the empty string still lets
                    // extractErrorMessage run with the status.
                    val errorBody = try {
                        response.body<String>()
                    } catch (_: Exception) {
                        ""
                    }
                    ApiResponse.Error(
                        extractErrorMessage(errorBody, response.status.value),
                        response.status.value,
                    )
                }
            } catch (e: ClientRequestException) {
                val errorBody = try {
                    e.response.body<String>()
                } catch (_: Exception) {
                    ""
                }
                // Same handling as the status-based branch above, using the response carried by
                // the exception.
                ApiResponse.Error(
                    extractErrorMessage(errorBody, e.response.status.value),
                    e.response.status.value,
                )
            } catch (_: HttpRequestTimeoutException) {
                // Same fixed codes as showcase: 408 here for a timeout, 0 below for an unresolved
                // address.
                ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
            } catch (_: UnresolvedAddressException) {
                ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
            } catch (e: CancellationException) {
                // Kept above the Exception clause so cancellation is rethrown rather than reported
                // as an Error.
                throw e
            } catch (e: Exception) {
                // Pick a user-facing message from the text of the failure.
                val exceptionMessage = e.message ?: ""
                // Same ordered, case-insensitive rules as showcase; "Unable to resolve host" picks
                // the no-internet text, and the Error still carries 500.
                val errorMessage = when {
                    exceptionMessage.contains("UnresolvedAddressException", ignoreCase = true) ||
                        exceptionMessage.contains("Unable to resolve host", ignoreCase = true) ->
                        getStringInternal(getNoInternetResource())

                    exceptionMessage.contains("ConnectException", ignoreCase = true) ||
                        exceptionMessage.contains("Connection refused", ignoreCase = true) ->
                        getStringInternal(getServerConnectionFailedResource())

                    exceptionMessage.contains("SocketTimeoutException", ignoreCase = true) ||
                        exceptionMessage.contains("timed out", ignoreCase = true) ->
                        getStringInternal(getConnectionTimeoutResource())

                    exceptionMessage.contains("SSLException", ignoreCase = true) ->
                        getStringInternal(getSslErrorResource())

                    else -> getStringInternal(getGenericErrorResource())
                }
                ApiResponse.Error(
                    errorMessage,
                    500,
                )
            }
        }

    /**
     * The page number is passed through unchanged and page_size is fixed, so page=2 sends
     * ?page=2&page_size=10. As in showcase, the request is inside the try, so send failures are
     * mapped here.
     */
    override suspend fun reviews(businessId: Long, page: Int): ApiResponse<PaginatedResponseDto<ReviewDto>> =
        safeApiCall {
            try {
                val response = httpClient.get("client/reviews/business/$businessId/") {
                    parameter("page", page)
                    parameter("page_size", REVIEWS_PAGE_SIZE)
                }
                if (response.status.value < 400) {
                    // run lets the envelope's status, data, message and code be used without a
                    // qualifier, and the value of the if/else becomes the result.
                    response.body<NetworkResponse<PaginatedResponseDto<ReviewDto>>>().run {
                        if (status == "success" && data != null) ApiResponse.Success(data)
                        else ApiResponse.Error(message ?: getStringInternal(getGenericErrorResource()), code)
                    }
                } else {
                    // Error status without an exception: read the raw body for the message
                    val errorBody = try { response.body<String>() } catch (ex: Exception) { "" }
                    ApiResponse.Error(extractErrorMessage(errorBody, response.status.value), response.status.value)
                }
            } catch (e: ClientRequestException) {
                // Reads e.response rather than the local response, because the exception can be
                // thrown by the get itself, before response is assigned.
                val errorBody = try { e.response.body<String>() } catch (ex: Exception) { "" }
                ApiResponse.Error(extractErrorMessage(errorBody, e.response.status.value), e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = e.message ?: ""
                // Branch order decides overlaps: a message holding both "SSLException" and "timed
                // out" gets the timeout text, since that test comes first.
                val errorMsg = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) || 
                    message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(getNoInternetResource())
                    message.contains("ConnectException", ignoreCase = true) || message.contains("Connection refused", ignoreCase = true) -> getStringInternal(getServerConnectionFailedResource())
                    message.contains("SocketTimeoutException", ignoreCase = true) || message.contains("timed out", ignoreCase = true) -> getStringInternal(getConnectionTimeoutResource())
                    message.contains("SSLException", ignoreCase = true) -> getStringInternal(getSslErrorResource())
                    else -> getStringInternal(getGenericErrorResource())
                }
                // A timeout detected here by text is still reported with 500, not the 408 of the
                // typed clause.
                ApiResponse.Error(errorMsg, 500)
            }
        }

    /**
     * Reads the caller's own review of one business; the token goes under the "Visitor" scheme, so
     * token abc sends "Authorization: Visitor abc".
     */
    override suspend fun myReview(token: String, businessId: Long): ApiResponse<MyReviewDto> {
        return safeApiCall {
            // The request itself is sent outside the try; its failures are left to safeApiCall.
            val httpResponse = httpClient.get("client/reviews/business/$businessId/mine/") {
                header(HttpHeaders.Authorization, "Visitor $token")
            }
            try {
                if (httpResponse.status.value < 400) {
                    val networkResponse: NetworkResponse<MyReviewDto> = httpResponse.body()
                    // An envelope without data becomes Error even on HTTP 200, carrying the
                    // envelope's code.
                    if (networkResponse.status == "success" && networkResponse.data != null) {
                        ApiResponse.Success(networkResponse.data)
                    } else {
                        ApiResponse.Error(
                            message = networkResponse.message ?: getStringInternal(getGenericErrorResource()),
                            code = networkResponse.code
                        )
                    }
                } else {
                    val errorBody = try { httpResponse.body<String>() } catch (_: Exception) { "" }
                    ApiResponse.Error(
                        message = extractErrorMessage(errorBody, httpResponse.status.value),
                        code = httpResponse.status.value
                    )
                }
            } catch (e: ClientRequestException) {
                // Only exceptions raised inside this try reach these clauses; a
                // ClientRequestException thrown by the send itself goes to safeApiCall.
                val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, e.response.status.value),
                    code = e.response.status.value
                )
            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(
                    message = getStringInternal(getConnectionTimeoutResource()),
                    code = 408
                )
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(
                    message = getStringInternal(getNoInternetResource()),
                    code = 0
                )
            } catch (e: CancellationException) {
                // Must come before the catch-all so cancellation is not turned into a 500 Error.
                throw e
            } catch (e: Exception) {
                val message = e.message ?: ""
                ApiResponse.Error(
                    message = when {
                        message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(
                            getNoInternetResource())

                        message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) -> getStringInternal(
                            getServerConnectionFailedResource())

                        message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) -> getStringInternal(
                            getConnectionTimeoutResource())

                        message.contains("SSLException", ignoreCase = true) -> getStringInternal(getSslErrorResource())
                        else -> getStringInternal(getGenericErrorResource())
                    },
                    code = 500
                )
            }
        }
    }

    /**
     * POSTs a JSON ReviewRequestDto to the same mine/ path that myReview, updateReview and
     * deleteReview use; the request is sent before let, so only response handling sits inside the
     * try.
     */
    override suspend fun createReview(
        token: String,
        businessId: Long,
        rating: Int,
        text: String
    ): ApiResponse<MyReviewDto> = safeApiCall {
        httpClient.post("client/reviews/business/$businessId/mine/") {
            header(HttpHeaders.Authorization, "Visitor $token")
            // The JSON content type is what Ktor content negotiation uses to choose a serializer
            // for ReviewRequestDto.
            contentType(ContentType.Application.Json)
            // rating and text are copied into the body as given.
            setBody(ReviewRequestDto(rating = rating, text = text))
        }.let { httpResponse ->
            try {
                if (httpResponse.status.value < 400) {
                    val networkResp = httpResponse.body<NetworkResponse<MyReviewDto>>()
                    if (networkResp.status == "success" && networkResp.data != null) {
                        ApiResponse.Success(networkResp.data)
                    } else {
                        // Uses the property forms genericErrorResource, noInternetResource and the
                        // like, where the other methods call the get…Resource() functions.
                        ApiResponse.Error(
                            message = networkResp.message ?: getStringInternal(genericErrorResource),
                            code = networkResp.code
                        )
                    }
                } else {
                    // An unreadable error body falls back to an empty string
                    val errorBody = try {
                        httpResponse.body<String>()
                    } catch (ex: Exception) {
                        ""
                    }
                    // The status is read once into code and used both for extracting the message
                    // and as the Error code.
                    val code = httpResponse.status.value
                    ApiResponse.Error(
                        message = extractErrorMessage(errorBody, code),
                        code = code
                    )
                }
            } catch (e: ClientRequestException) {
                // Same handling as the status branch, reading from the exception's response.
                val code = e.response.status.value
                val errorBodyString = try {
                    e.response.body<String>()
                } catch (ex: Exception) {
                    ""
                }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBodyString, code),
                    code = code
                )
            } catch (e: HttpRequestTimeoutException) {
                ApiResponse.Error(
                    message = getStringInternal(connectionTimeoutResource),
                    code = 408
                )
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(
                    message = getStringInternal(noInternetResource),
                    code = 0
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val errorMsg = e.message ?: ""
                // Picks a resource first and resolves it to text once below, instead of calling
                // getStringInternal in every branch; the order of the tests is the same as
                // elsewhere.
                val errorResource = when {
                    errorMsg.contains("UnresolvedAddressException", ignoreCase = true) ||
                            errorMsg.contains("Unable to resolve host", ignoreCase = true) ->
                        noInternetResource

                    errorMsg.contains("ConnectException", ignoreCase = true) ||
                            errorMsg.contains("Connection refused", ignoreCase = true) ->
                        serverConnectionFailedResource

                    errorMsg.contains("SocketTimeoutException", ignoreCase = true) ||
                            errorMsg.contains("timed out", ignoreCase = true) ->
                        connectionTimeoutResource

                    errorMsg.contains("SSLException", ignoreCase = true) ->
                        sslErrorResource

                    else -> genericErrorResource
                }
                // Every branch shares code 500, whichever resource was chosen.
                ApiResponse.Error(
                    message = getStringInternal(errorResource),
                    code = 500
                )
            }
        }
    }

    /**
     * Same path, header and body as createReview, but sent with PUT.
     */
    override suspend fun updateReview(
        token: String,
        businessId: Long,
        rating: Int,
        text: String
    ): ApiResponse<MyReviewDto> =
        safeApiCall {
            // Failures of the request itself are left to safeApiCall; only response handling is mapped here.
            val response = httpClient.put("client/reviews/business/$businessId/mine/") {
                header(HttpHeaders.Authorization, "Visitor $token")
                contentType(ContentType.Application.Json)
                setBody(ReviewRequestDto(rating = rating, text = text))
            }
            try {
                if (response.status.value < 400) {
                    val body = response.body<NetworkResponse<MyReviewDto>>()
                    // Success needs both a "success" status and non-null data; anything else
                    // becomes Error with the envelope's message or the generic text.
                    if (body.status == "success" && body.data != null) {
                        ApiResponse.Success(body.data)
                    } else {
                        ApiResponse.Error(
                            body.message ?: getStringInternal(getGenericErrorResource()),
                            body.code
                        )
                    }
                } else {
                    val errorBody = try {
                        response.body<String>()
                    } catch (e: Exception) {
                        ""
                    }
                    val friendlyMessage = extractErrorMessage(errorBody, response.status.value)
                    ApiResponse.Error(friendlyMessage, response.status.value)
                }
            } catch (e: ClientRequestException) {
                // errorBody starts empty and is overwritten only if reading the body succeeds; the
                // empty catch keeps that default.
                var errorBody = ""
                try {
                    errorBody = e.response.body<String>()
                } catch (bodyError: Exception) {
                }
                val friendly = extractErrorMessage(errorBody, e.response.status.value)
                ApiResponse.Error(friendly, e.response.status.value)
            } catch (e: HttpRequestTimeoutException) {
                // HttpStatusCode.RequestTimeout.value is 408 and InternalServerError.value below
                // is 500, the same codes the other methods write as literals.
                ApiResponse.Error(
                    getStringInternal(getConnectionTimeoutResource()),
                    HttpStatusCode.RequestTimeout.value
                )
            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(
                    getStringInternal(getNoInternetResource()),
                    0
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: ""
                // getStringInternal is applied once to whichever resource the when picks.
                ApiResponse.Error(
                    getStringInternal(when {
                        msg.contains("UnresolvedAddressException", ignoreCase = true) || 
                        msg.contains("Unable to resolve host", ignoreCase = true) -> {
                            getNoInternetResource()
                        }
                        msg.contains("ConnectException", ignoreCase = true) || 
                        msg.contains("Connection refused", ignoreCase = true) -> {
                            getServerConnectionFailedResource()
                        }
                        msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) -> {
                            getConnectionTimeoutResource()
                        }
                        msg.contains("SSLException", ignoreCase = true) -> {
                            getSslErrorResource()
                        }
                        else -> getGenericErrorResource()
                    }),
                    HttpStatusCode.InternalServerError.value
                )
            }
        }


    /**
     * Builds the DELETE with prepareRequest and runs it with execute(); execute is called outside
     * the try, so failures while sending reach safeApiCall rather than these clauses.
     */
    override suspend fun deleteReview(
        token: String,
        businessId: Long
    ): ApiResponse<Unit> {
        return safeApiCall {
            // Send the DELETE request
            val statement = httpClient.prepareRequest {
                method = HttpMethod.Delete
                url("${API_BASE_URL}reviews/business/$businessId/mine/")
                header(HttpHeaders.Authorization, "Visitor $token")
            }

            val httpResponse = statement.execute()

            try {
                // Error statuses: read the body as text (empty if it cannot be read)
                // and extract the error message from it.
                if (httpResponse.status.value >= 400) {
                    val errorCode = httpResponse.status.value
                    val errorBody = try {
                        httpResponse.body<String>()
                    } catch (e: Exception) {
                        ""
                    }
                    // Receiver-style calls: here extractErrorMessage takes the body as its
                    // receiver and the status as its argument, and below getStringInternal takes
                    // the resource as its receiver.
                    val finalError = errorBody.extractErrorMessage(errorCode)
                    ApiResponse.Error(message = finalError, code = errorCode)
                } else {
                    ApiResponse.Success(Unit)
                }


            } catch (e: ClientRequestException) {
                // Read the error body (empty if it cannot be read) and extract the message.
                val response = e.response
                val errorBody = try {
                    response.body<String>()
                } catch (bodyError: Exception) {
                    ""
                }

                // The status is both handed to the extractor and returned as the Error code.
                val errorCode = response.status.value

                val finalError = errorBody.extractErrorMessage(errorCode)

                ApiResponse.Error(
                    message = finalError,
                    code = errorCode
                )

            } catch (e: HttpRequestTimeoutException) {
                // Fixed code 408 for a Ktor request timeout, and 0 below for an unresolved
                // address.
                ApiResponse.Error(
                    message = getConnectionTimeoutResource().getStringInternal(),
                    code = 408
                )

            } catch (e: UnresolvedAddressException) {
                ApiResponse.Error(
                    message = getNoInternetResource().getStringInternal(),
                    code = 0
                )

            } catch (e: CancellationException) {
                // Rethrown before the catch-all so cancelling the coroutine is not reported as a
                // failed delete.
                throw e
            } catch (e: Exception) {
                // Categorize other exceptions based on message content.
                // Fallback to generic error for any other exception type.
                val message = e.message ?: ""

                // Same ordered rules; a message "Connection refused" yields the server-connection
                // text, still with code 500.
                val finalMessage = when {
                    message.contains("UnresolvedAddressException", ignoreCase = true) ||
                            message.contains("Unable to resolve host", ignoreCase = true) -> {
                        getNoInternetResource().getStringInternal()
                    }

                    message.contains("ConnectException", ignoreCase = true) ||
                            message.contains("Connection refused", ignoreCase = true) -> {
                        getServerConnectionFailedResource().getStringInternal()
                    }

                    message.contains("SocketTimeoutException", ignoreCase = true) ||
                            message.contains("timed out", ignoreCase = true) -> {
                        getConnectionTimeoutResource().getStringInternal()
                    }

                    message.contains("SSLException", ignoreCase = true) -> {
                        getSslErrorResource().getStringInternal()
                    }

                    else -> getGenericErrorResource().getStringInternal()
                }
                ApiResponse.Error(
                    message = finalMessage,
                    code = 500
                )
            }
        }
    }

    // Posts a review report and maps the outcome or any failure to an ApiResponse.
    override suspend fun reportReview(
        token: String?,
        reviewId: Long,
        reason: String,
        detail: String,
    ): ApiResponse<Unit> = safeApiCall {
        val statement = httpClient.prepareRequest {
            method = HttpMethod.Post
            url("client/reviews/$reviewId/report/")
            // token may be null; the Authorization header is added only when one is given, so a
            // report can be sent without it.
            if (token != null) {
                header(HttpHeaders.Authorization, "Visitor $token")
            }
            contentType(ContentType.Application.Json)
            setBody(ReviewReportRequestDto(reason = reason, detail = detail))
        }
        // Failures while executing the request are left to safeApiCall.
        val response = statement.execute()
        // Only reading and decoding the response are covered by the clauses below.
        try {
            val status = response.status.value
            if (status < 400) {
                val body: NetworkResponse<Unit> = response.body()
                when {
                    // Any "success" envelope is accepted, even with null data, since the payload
                    // type is Unit; {status:"success", data:null} gives Success(Unit).
                    body.status == "success" && body.data != null -> ApiResponse.Success(body.data)
                    body.status == "success" -> ApiResponse.Success(Unit)
                    else -> ApiResponse.Error(
                        message = body.message ?: getStringInternal(getGenericErrorResource()),
                        code = body.code,
                    )
                }
            } else {
                val errorBody = try {
                    response.body<String>()
                } catch (ex: Exception) {
                    ""
                }
                // status was read once before the branch, so the message and the code come from
                // the same value.
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, status),
                    code = response.status.value,
                )
            }
        } catch (e: ClientRequestException) {
            // Exception path: the body and status come from the response carried by the exception.
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(
                message = extractErrorMessage(errorBody, e.response.status.value),
                code = e.response.status.value,
            )
        } catch (e: HttpRequestTimeoutException) {
            // Same fixed codes: 408 for a timeout, 0 for an unresolved address.
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), code = 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(getNoInternetResource()), code = 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Each test guards e.message with ?. and == true, so a null message fails every branch
            // and gives the generic text.
            val msg = when {
                e.message?.contains("UnresolvedAddressException", ignoreCase = true) == true ||
                    e.message?.contains("Unable to resolve host", ignoreCase = true) == true ->
                    getStringInternal(getNoInternetResource())

                e.message?.contains("ConnectException", ignoreCase = true) == true ||
                    e.message?.contains("Connection refused", ignoreCase = true) == true ->
                    getStringInternal(getServerConnectionFailedResource())

                e.message?.contains("SocketTimeoutException", ignoreCase = true) == true ||
                    e.message?.contains("timed out", ignoreCase = true) == true ->
                    getStringInternal(getConnectionTimeoutResource())

                e.message?.contains("SSLException", ignoreCase = true) == true ->
                    getStringInternal(getSslErrorResource())

                else -> getStringInternal(getGenericErrorResource())
            }
            // Code 500 is used whatever text was chosen above.
            ApiResponse.Error(msg, code = 500)
        }
    }

    /**
     * Lists the caller's pending reviews under the same Visitor authorization; the GET runs before
     * the try, so failures while sending go to safeApiCall.
     */
    override suspend fun pendingReviews(
        token: String
    ): ApiResponse<List<PendingReviewDto>> = safeApiCall {
        val response = httpClient.get("client/reviews/pending/") {
            header(HttpHeaders.Authorization, "Visitor $token")
        }

        try {
            if (response.status.value < 400) {
                val result = response.body<NetworkResponse<List<PendingReviewDto>>>()
                when {
                    // The data is a list: an empty list is non-null and so is Success, while a
                    // null list becomes Error with the envelope's code.
                    result.status == "success" && result.data != null ->
                        ApiResponse.Success(result.data)

                    else ->
                        ApiResponse.Error(
                            message = result.message
                                ?: getStringInternal(getGenericErrorResource()),
                            code = result.code
                        )
                }
            } else {
                // An unreadable error body falls back to an empty string
                val errorBody = try {
                    response.body<String>()
                } catch (_: Exception) {
                    ""
                }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, response.status.value),
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            // If the body cannot be read it stays empty, and the message is then extracted from
            // the status alone.
            val errorBody = try {
                e.response.body<String>()
            } catch (_: Exception) {
                ""
            }
            val friendlyMessage =
                extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(friendlyMessage, e.response.status.value)
        } catch (_: HttpRequestTimeoutException) {
            ApiResponse.Error(
                message = getStringInternal(getConnectionTimeoutResource()),
                code = 408
            )
        } catch (_: UnresolvedAddressException) {
            ApiResponse.Error(
                message = getStringInternal(getNoInternetResource()),
                code = 0
            )
        } catch (e: CancellationException) {
            // Must stay above the catch-all so cancellation propagates instead of becoming an
            // Error.
            throw e
        } catch (e: Exception) {
            val errorMsg = e.message ?: ""
            // Same ordered, case-insensitive substring rules as the other methods; the first
            // matching branch wins.
            val friendlyError = when {
                errorMsg.contains("UnresolvedAddressException", ignoreCase = true) ||
                errorMsg.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())

                errorMsg.contains("ConnectException", ignoreCase = true) ||
                errorMsg.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())

                errorMsg.contains("SocketTimeoutException", ignoreCase = true) ||
                errorMsg.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())

                errorMsg.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())

                else ->
                    getStringInternal(getGenericErrorResource())
            }
            // Every exception classified by text is returned with code 500.
            ApiResponse.Error(friendlyError, 500)
        }
    }
}
