/*
 * Implements the booking remote API on a shared Ktor HttpClient: OTP sign-in, registration, slot
 * lookup, booking, occurrence submission and overlap checks, appointment listing, three payment
 * styles and cancellation. Every public call runs its work inside safeApiCall, sends one request
 * to a relative path and reads the reply as a NetworkResponse envelope, which counts as success
 * only when its status is "success" and, in most methods, its data is non-null. Replies at or
 * above the status threshold have their raw text passed to extractErrorMessage with the status
 * code. Ten of the methods end in the same catch ladder, which turns timeouts, unresolved hosts
 * and other exceptions into ApiResponse.Error with the codes 408, 0 or 500. Calls that need the
 * visitor token add it through the private builder extension, and the class keeps no state beyond
 * the client.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.NetworkResponse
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
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.AppointmentPageDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.AvailableSlotsDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookingSubmissionResultDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.IdDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OnlinePaymentDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpSendRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpSendResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpVerifyRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpVerifyResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OverlapCheckResultDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.PayRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.RegisterRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.RegisterResponseDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Ktor client implementation of [BookingApi].
 *
 * BookingApi backed by Ktor. Every failure comes back as ApiResponse.Error with a status code
 * instead of being thrown.
 */
class KtorBookingApi(
    private val httpClient: HttpClient,
) : BookingApi {

    /** Adds an `Authorization: Visitor <token>` header. */
    private fun io.ktor.client.request.HttpRequestBuilder.visitor(token: String) {
        header(HttpHeaders.Authorization, "Visitor $token")
    }

    /**
     * The request is prepared and executed before the try block starts. The catch clauses below
     * therefore only see exceptions thrown while reading the status or decoding the body.
     */
    override suspend fun sendOtp(phone: String): ApiResponse<OtpSendResponseDto> = safeApiCall {
        // Failures while executing the request itself are left to safeApiCall.
        val response = httpClient.preparePost("client/auth/otp/send/") {
            contentType(ContentType.Application.Json)
            setBody(OtpSendRequestDto(phone))
        }.execute()

        try {
            // Any status under 400 goes down the envelope path, including 1xx and 3xx. For
            // example, 302 is decoded as a NetworkResponse here, while 404 goes to the raw-text
            // branch.
            if (response.status.value < 400) {
                val body: NetworkResponse<OtpSendResponseDto> = response.body()
                // Both conditions are needed. For example, {"status":"success","data":null} still
                // becomes an Error, using the envelope's message (or the generic text) and the
                // envelope's code, not the HTTP status.
                if (body.status == "success" && body.data != null) {
                    ApiResponse.Success(body.data)
                } else {
                    ApiResponse.Error(
                        message = body.message ?: getStringInternal(genericErrorResource),
                        code = body.code
                    )
                }
            } else {
                // If the error body cannot be read as text, an empty string is passed on, so
                // extractErrorMessage still receives the status code to work from.
                val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
                ApiResponse.Error(
                    message = extractErrorMessage(errorBody, response.status.value),
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            // The same body-to-message mapping as the status branch, but the status and body come
            // from the response carried by the exception.
            val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
            ApiResponse.Error(
                message = extractErrorMessage(errorBody, e.response.status.value),
                code = e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            // 408 is set here and not read from any response. Callers can use it to tell a
            // client-side timeout from a server reply.
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            // Code 0 marks a host lookup failure caught by type. The text-matching path below
            // reports the same no-internet message with 500.
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            // This clause must stay ahead of catch (Exception). CancellationException is an
            // Exception, so moving it below would turn coroutine cancellation into an Error result
            // instead of letting it propagate.
            throw e
        } catch (e: Exception) {
            // A null message becomes "", which matches none of the branches and falls through to
            // the generic message.
            val message = e.message ?: ""
            // Branches are tested in order and the first match wins. For example, "Connection
            // refused: connect timed out" contains both "Connection refused" and "timed out", but
            // maps to the server-connection message because that branch comes first. Matching
            // ignores case.
            val mappedMessage = when {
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
            // Every exception that reaches this clause gets code 500, whichever message was
            // picked.
            ApiResponse.Error(mappedMessage, 500)
        }
    }

    // Posts the phone and code, then maps the HTTP and network outcomes to an ApiResponse.
    override suspend fun verifyOtp(
        phone: String,
        code: String
    ): ApiResponse<OtpVerifyResponseDto> = safeApiCall {
        // Unlike sendOtp, the request itself runs inside this try, so connection and DNS failures
        // during sending reach the catch clauses here too.
        try {
            val httpResponse = httpClient.post {
                url("client/auth/otp/verify/")
                contentType(ContentType.Application.Json)
                setBody(OtpVerifyRequestDto(phone = phone, code = code))
            }

            // The same under-400 rule as the other methods. Decoding into the envelope happens
            // only on this branch.
            if (httpResponse.status.value < 400) {
                val networkResponse =
                    httpResponse.body<NetworkResponse<OtpVerifyResponseDto>>()
                val data = networkResponse.data
                // The comparison is exact and case-sensitive, so a status of "Success" counts as a
                // failure.
                val isSuccess = networkResponse.status == "success"

                when {
                    isSuccess && data != null -> ApiResponse.Success(data)
                    else -> {
                        val errorMessage =
                            networkResponse.message ?: getStringInternal(genericErrorResource)
                        ApiResponse.Error(errorMessage, networkResponse.code)
                    }
                }
            } else {
                // An unreadable error body degrades to an empty string, so an Error with the real
                // status code is always produced.
                val errorBody = try {
                    httpResponse.body<String>()
                } catch (_: Exception) {
                    ""
                }

                val statusCode = httpResponse.status.value
                val errorMsg = extractErrorMessage(errorBody, statusCode)
                ApiResponse.Error(errorMsg, statusCode)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (_: Exception) {
                ""
            }
            val statusCode = e.response.status.value
            val errorMsg = extractErrorMessage(errorBody, statusCode)
            ApiResponse.Error(errorMsg, statusCode)
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: ""
            // The first branch whose substrings appear in the message decides the text, checked
            // top to bottom. The result is always sent with code 500.
            val userFriendlyMessage = when {
                message.contains("UnresolvedAddressException", ignoreCase = true) ||
                        message.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(
                    noInternetResource
                )

                message.contains("ConnectException", ignoreCase = true) ||
                        message.contains("Connection refused", ignoreCase = true) -> getStringInternal(
                    serverConnectionFailedResource
                )

                message.contains("SocketTimeoutException", ignoreCase = true) ||
                        message.contains("timed out", ignoreCase = true) -> getStringInternal(
                    connectionTimeoutResource
                )

                message.contains("SSLException", ignoreCase = true) -> getStringInternal(
                    sslErrorResource
                )

                else -> getStringInternal(genericErrorResource)
            }
            ApiResponse.Error(userFriendlyMessage, 500)
        }
    }

    // Posts the registration request, turns the reply into an ApiResponse and maps
    // failures while handling the reply to an error message with a matching status code.
    override suspend fun register(
        phone: String,
        registerToken: String,
        name: String
    ): ApiResponse<RegisterResponseDto> = safeApiCall {
        // Preparing only builds the statement. Nothing is sent until execute is called, and that
        // call sits outside the try.
        val httpStatement = httpClient.preparePost("client/auth/register/") {
            contentType(ContentType.Application.Json)
            setBody(RegisterRequestDto(phone, registerToken, name))
        }

        // Exceptions from executing the request are not caught by the clauses below, because the
        // try starts after this line.
        val httpResponse: HttpResponse = httpStatement.execute()

        try {
            when {
                httpResponse.status.value < 400 -> {
                    val envelope = httpResponse.body<NetworkResponse<RegisterResponseDto>>()
                    if (envelope.status == "success" && envelope.data != null) {
                        ApiResponse.Success(envelope.data)
                    } else {
                        // The code comes from the envelope body, so a 200 reply with a failure
                        // envelope can carry whatever code the server placed there.
                        ApiResponse.Error(
                            envelope.message ?: getStringInternal(getGenericErrorResource()),
                            envelope.code
                        )
                    }
                }

                else -> {
                    val errorBody = try {
                        httpResponse.body<String>()
                    } catch (bodyError: Exception) {
                        ""
                    }
                    // The status code is passed alongside the text, so the message can depend on
                    // the status even when errorBody is empty.
                    val safeMessage = extractErrorMessage(errorBody, httpResponse.status.value)
                    ApiResponse.Error(safeMessage, httpResponse.status.value)
                }
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (bodyError: Exception) {
                ""
            }
            val safeMessage = extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(safeMessage, e.response.status.value)

        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)

        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""

            val friendlyMessage = when {
                // Host could not be resolved
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())

                // Server refused the connection
                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())

                // Timeouts
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())

                // SSL / handshake errors
                msg.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())

                // Fallback for everything else
                else ->
                    getStringInternal(getGenericErrorResource())
            }

            // All exception texts, including the no-internet match, are reported with 500. This
            // differs from the typed UnresolvedAddressException clause, which uses 0.
            ApiResponse.Error(
                message = friendlyMessage,
                code = 500
            )
        }
    }

    // Requests the available slots, maps success and error bodies to ApiResponse
    // values, and turns failures while reading the response into user-facing messages.
    override suspend fun availableSlots(
        businessId: Long,
        date: String
    ): ApiResponse<AvailableSlotsDto> = safeApiCall {
        // businessId is placed in the path and date goes in the query string. For example, 42 and
        // a date value give client/appointments/42/available-slots/?date=<value>. The request runs
        // before the try.
        val httpResponse = httpClient.get("client/appointments/$businessId/available-slots/") {
            parameter("date", date)
        }
        try {
            if (httpResponse.status.value < 400) {
                val envelope = httpResponse.body<NetworkResponse<AvailableSlotsDto>>()
                when {
                    envelope.status == "success" && envelope.data != null -> {
                        ApiResponse.Success(envelope.data)
                    }

                    else -> {
                        // A failure envelope keeps the server's code. The generic text is used
                        // only when the envelope has no message.
                        ApiResponse.Error(envelope.message ?: getGenericErrorResource().getStringInternal(), envelope.code)
                    }
                }
            } else {
                // An unreadable error body is treated as empty
                val errorBody = try {
                    httpResponse.body<String>()
                } catch (e: Exception) {
                    ""
                }
                // Non-success replies with an unreadable body still produce an Error, because
                // errorBody falls back to "".
                ApiResponse.Error(errorBody.extractErrorMessage(httpResponse.status.value), httpResponse.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (bodyException: Exception) {
                ""
            }
            val statusCode = e.response.status.value
            // statusCode is read once from the exception's response and used for both the message
            // and the error code.
            ApiResponse.Error(errorBody.extractErrorMessage(statusCode), statusCode)
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getConnectionTimeoutResource().getStringInternal(), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getNoInternetResource().getStringInternal(), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // orEmpty gives the same null-to-"" fallback as the elvis form used in the other
            // methods.
            val msg = e.message.orEmpty()
            // This method picks the resource first and resolves it to text only once, below. The
            // branch order matches the other methods, so the first matching substring still wins.
            val errorResource = when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) ->
                    getNoInternetResource()

                msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ->
                    getServerConnectionFailedResource()

                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) ->
                    getConnectionTimeoutResource()

                msg.contains("SSLException", ignoreCase = true) ->
                    getSslErrorResource()

                else ->
                    getGenericErrorResource()
            }
            ApiResponse.Error(
                errorResource.getStringInternal(),
                500
            )
        }
    }

    // Posts a new appointment and maps every outcome to an ApiResponse.
    override suspend fun book(
        token: String,
        request: BookRequestDto
    ): ApiResponse<BookResponseDto> = safeApiCall {
        // The booking request is sent before the try, with the visitor Authorization header
        // applied inside the builder.
        val response = httpClient.post("client/appointments/") {
            visitor(token)
            contentType(ContentType.Application.Json)
            // The DTO is handed to setBody as is, and its JSON form depends on the client's
            // configured content negotiation.
            setBody(request)
        }

        try {
            if (response.status.value < 400) {
                val networkResponse = response.body<NetworkResponse<BookResponseDto>>()

                if (networkResponse.status == "success" && networkResponse.data != null) {
                    ApiResponse.Success(networkResponse.data)
                } else {
                    ApiResponse.Error(
                        networkResponse.message ?: getStringInternal(genericErrorResource),
                        networkResponse.code
                    )
                }
            } else {
                val errorBody = try { response.body<String>() } catch (ex: Exception) { "" }
                ApiResponse.Error(
                    errorBody.extractErrorMessage(response.status.value),
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (ex: Exception) { "" }
            ApiResponse.Error(
                errorBody.extractErrorMessage(e.response.status.value),
                e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = when {
                // The second argument true is ignoreCase. When e.message is null, every ?.contains
                // yields null, which is not == true, so the generic message is chosen.
                e.message?.contains("UnresolvedAddressException", true) == true ||
                        e.message?.contains("Unable to resolve host", true) == true -> getStringInternal(noInternetResource)
                e.message?.contains("ConnectException", true) == true ||
                        e.message?.contains("Connection refused", true) == true -> getStringInternal(serverConnectionFailedResource)
                e.message?.contains("SocketTimeoutException", true) == true ||
                        e.message?.contains("timed out", true) == true -> getStringInternal(connectionTimeoutResource)
                e.message?.contains("SSLException", true) == true -> getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            ApiResponse.Error(message, 500)
        }
    }

    /**
     * The request sits inside the try here, so sending failures are handled by the catch clauses
     * below.
     */
    override suspend fun myAppointments(token: String): ApiResponse<AppointmentPageDto> = safeApiCall {
        try {
            val response = httpClient.get("client/appointments/") {
                visitor(token)
                // Only one request with page_size 50 is made. Further pages of the
                // AppointmentPageDto are never fetched by this method.
                parameter("page_size", 50)
            }
            if (response.status.value < 400) {
                val networkResponse = response.body<NetworkResponse<AppointmentPageDto>>()
                val data = networkResponse.data
                if (networkResponse.status == "success" && data != null) {
                    ApiResponse.Success(data)
                } else {
                    ApiResponse.Error(networkResponse.message ?: getStringInternal(genericErrorResource), networkResponse.code)
                }
            } else {
                val errorBody = try {
                    response.body<String>()
                } catch (ex: Exception) { "" }
                val errorMessage = extractErrorMessage(errorBody, response.status.value)
                ApiResponse.Error(errorMessage, response.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) { "" }
            val errorMessage = extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(errorMessage, e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""
            val specificMessage = when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(noInternetResource)
                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) -> getStringInternal(serverConnectionFailedResource)
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) -> getStringInternal(connectionTimeoutResource)
                msg.contains("SSLException", ignoreCase = true) -> getStringInternal(sslErrorResource)
                else -> getStringInternal(genericErrorResource)
            }
            ApiResponse.Error(specificMessage, 500)
        }
    }

    override suspend fun pay(
        token: String,
        appointmentId: Long,
        method: String,
        reference: String
    ): ApiResponse<IdDto> = safeApiCall {
        // HttpRequestBuilder starts as a GET, so setting the method to Post explicitly is needed.
        // Without it the pay endpoint would receive a GET.
        val builder = HttpRequestBuilder().apply {
            this.method = HttpMethod.Post
            url("client/appointments/$appointmentId/pay/")
            visitor(token)
            contentType(ContentType.Application.Json)
            // The caller's method and reference strings are sent in the JSON body, unlike
            // payWithReceipt, which hardcodes the method.
            setBody(PayRequestDto(method, reference))
        }

        // The request executes before the try, so exceptions raised while sending are not handled
        // here.
        val response = httpClient.request(builder)
        // The labelled return makes the whole try/catch expression the lambda's result.
        return@safeApiCall try {
            if (response.status.value < 400) {
                val envelope = response.body<NetworkResponse<IdDto>>()
                if (envelope.status == "success" && envelope.data != null) {
                    ApiResponse.Success(envelope.data)
                } else {
                    ApiResponse.Error(
                        message = envelope.message ?: getStringInternal(getGenericErrorResource()),
                        code = envelope.code
                    )
                }
            } else {
                val errorBody = try { response.body<String>() } catch (_: Exception) { "" }
                val message = extractErrorMessage(errorBody, response.status.value)
                ApiResponse.Error(message, response.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
            val message = extractErrorMessage(errorBody, e.response.status.value)
            ApiResponse.Error(message, e.response.status.value)
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: ""
            val finalMsg = when {
                message.contains("UnresolvedAddressException", true) ||
                message.contains("Unable to resolve host", true) -> getStringInternal(getNoInternetResource())
                message.contains("ConnectException", true) ||
                message.contains("Connection refused", true) -> getStringInternal(getServerConnectionFailedResource())
                message.contains("SocketTimeoutException", true) ||
                message.contains("timed out", true) -> getStringInternal(getConnectionTimeoutResource())
                message.contains("SSLException", true) -> getStringInternal(getSslErrorResource())
                else -> getStringInternal(getGenericErrorResource())
            }
            ApiResponse.Error(finalMsg, 500)
        }
    }

    /**
     * Uploads a receipt image with the payment fields as a multipart form to the same endpoint as
     * pay.
     */
    override suspend fun payWithReceipt(
        token: String,
        appointmentId: Long,
        reference: String,
        receipt: ByteArray,
        onProgress: (Float) -> Unit
    ): ApiResponse<IdDto> = safeApiCall {
        // submitFormWithBinaryData sends the formData as multipart/form-data with a POST. The
        // block after it adds the header and the progress listener to that same request.
        val response = httpClient.submitFormWithBinaryData(
            url = "client/appointments/$appointmentId/pay/",
            formData = formData {
                // The method field is fixed to "CARD" here, while pay sends whatever method the
                // caller supplies.
                append("method", "CARD")
                append("payment_reference", reference)
                // The bytes are always labelled image/jpeg with the filename receipt.jpg, whatever
                // format the receipt array actually holds.
                append("payment_receipt", receipt, Headers.build {
                    append(HttpHeaders.ContentType, "image/jpeg")
                    append(HttpHeaders.ContentDisposition, "filename=\"receipt.jpg\"")
                })
            }
        ) {
            visitor(token = token)
            // onUpload reports cumulative bytes sent and the total length. The total can be null
            // or 0 when the size is unknown, and in that case onProgress is never called.
            onUpload { bytesSentTotal, contentLength ->
                if (contentLength != null && contentLength > 0) {
                    // The fraction runs from 0 to 1. For example, 51200 bytes sent of 204800 gives
                    // 0.25, and the final call reports 1.0 once all bytes are written.
                    onProgress(bytesSentTotal.toFloat() / contentLength)
                }
            }
        }
        // Only the status and body handling are covered by this try. Upload failures come from the
        // call above.
        try {
            if (response.status.value < 400) {
                val body = response.body<NetworkResponse<IdDto>>()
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
                ApiResponse.Error(
                    extractErrorMessage(errorBody, response.status.value),
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(
                extractErrorMessage(errorBody, e.response.status.value),
                e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(getConnectionTimeoutResource()), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(getNoInternetResource()), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Map the failure to a user-facing message based on the exception text
            val message = e.message ?: ""
            val errorMessage = when {
                message.contains("UnresolvedAddressException", ignoreCase = true) ||
                    message.contains("Unable to resolve host", ignoreCase = true) ->
                    getStringInternal(getNoInternetResource())
                message.contains("ConnectException", ignoreCase = true) ||
                    message.contains("Connection refused", ignoreCase = true) ->
                    getStringInternal(getServerConnectionFailedResource())
                message.contains("SocketTimeoutException", ignoreCase = true) ||
                    message.contains("timed out", ignoreCase = true) ->
                    getStringInternal(getConnectionTimeoutResource())
                message.contains("SSLException", ignoreCase = true) ->
                    getStringInternal(getSslErrorResource())
                else -> getStringInternal(getGenericErrorResource())
            }
            ApiResponse.Error(errorMessage, 500)
        }
    }

    /**
     * The online-payment request carries no body, only the visitor header and the appointment id
     * in the path.
     */
    override suspend fun payOnline(
        token: String,
        appointmentId: Long
    ): ApiResponse<OnlinePaymentDto> = safeApiCall {
        val response = httpClient.post("client/appointments/$appointmentId/pay/online/") {
            visitor(token)
        }

        try {
            if (response.status.value < 400) {
                val networkResp = response.body<NetworkResponse<OnlinePaymentDto>>()
                val data = networkResp.data
                // data is copied to a local so the smart cast to non-null holds when it is wrapped
                // in Success.
                if (networkResp.status == "success" && data != null) {
                    ApiResponse.Success(data)
                } else {
                    ApiResponse.Error(
                        networkResp.message ?: getStringInternal(genericErrorResource),
                        networkResp.code
                    )
                }
            } else {
                // An unreadable error body falls back to an empty text
                val errorText = try {
                    response.body<String>()
                } catch (e: Exception) {
                    ""
                }
                ApiResponse.Error(
                    extractErrorMessage(errorText, response.status.value),
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorText = try {
                e.response.body<String>()
            } catch (ex: Exception) {
                ""
            }
            ApiResponse.Error(
                extractErrorMessage(errorText, e.response.status.value),
                e.response.status.value
            )
        } catch (e: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (e: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // Each branch builds the Error directly, and all of them use 500. So the no-internet
            // text found in a message gets 500 here, while the typed UnresolvedAddressException
            // clause above gives 0.
            when {
                msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                        msg.contains("Unable to resolve host", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(noInternetResource), 500)
                msg.contains("ConnectException", ignoreCase = true) ||
                        msg.contains("Connection refused", ignoreCase = true) ->
                    ApiResponse.Error(
                        getStringInternal(serverConnectionFailedResource),
                        500
                    )
                msg.contains("SocketTimeoutException", ignoreCase = true) ||
                        msg.contains("timed out", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(connectionTimeoutResource), 500)
                msg.contains("SSLException", ignoreCase = true) ->
                    ApiResponse.Error(getStringInternal(sslErrorResource), 500)
                else -> ApiResponse.Error(
                    getStringInternal(genericErrorResource),
                    500
                )
            }
        }
    }

    /**
     * This and submitBooking both call submitBookingCore with forceBook false, so the server is
     * always asked to apply its overlap rule. The only difference is the result type.
     */
    suspend fun submitBookingWithConflictCheck(
        token: String,
        subCategoryId: Long,
        providerId: Long,
        startTime: String,
        customerPhone: String,
        customerNote: String?
    ): ApiResponse<BookingSubmissionResultDto> = safeApiCall {
        // The core's Success or Error result is returned unchanged, including the
        // BookingSubmissionResultDto.
        submitBookingCore(token, subCategoryId, providerId, startTime, customerPhone, customerNote, forceBook = false)
    }

    suspend fun submitBooking(
        token: String,
        subCategoryId: Long,
        providerId: Long,
        startTime: String,
        customerPhone: String,
        customerNote: String?
    ): ApiResponse<Unit> = safeApiCall {
        // submitBookingCore returns only ApiResponse.Success or ApiResponse.Error, so the cast in
        // the else branch holds for every result it produces.
        val result = submitBookingCore(token, subCategoryId, providerId, startTime, customerPhone, customerNote, forceBook = false)
        // On success the payload is dropped and only Unit is kept. Errors keep their message and
        // code.
        if (result is ApiResponse.Success) ApiResponse.Success(Unit)
        else result as ApiResponse.Error
    }

    /**
     * Posts a booking for one provider and sub-category. With [forceBook] false the server may
     * refuse a slot that overlaps another. Failures of the request itself are left to the caller's
     * safeApiCall.
     */
    private suspend fun submitBookingCore(
        token: String,
        subCategoryId: Long,
        providerId: Long,
        startTime: String,
        customerPhone: String,
        customerNote: String?,
        forceBook: Boolean,
    ): ApiResponse<BookingSubmissionResultDto> {
        // The body is built by hand as a JsonObject rather than a DTO, so the key names below are
        // exactly what the server receives.
        val response = httpClient.post {
            url("client/occurrences/")
            visitor(token)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // The ids are sent as JSON numbers and startTime as a string, in whatever
                    // format the caller passed it.
                    put("sub_category_id", JsonPrimitive(subCategoryId))
                    put("provider_id", JsonPrimitive(providerId))
                    put("start_time", JsonPrimitive(startTime))
                    put("customer_phone", JsonPrimitive(customerPhone))
                    // A null note leaves out the customer_note key entirely instead of sending
                    // JSON null.
                    if (customerNote != null) put("customer_note", JsonPrimitive(customerNote))
                    // Both current callers pass false, so force_book is always false in requests
                    // from this class.
                    put("force_book", JsonPrimitive(forceBook))
                }
            )
        }
        // isSuccess covers only 200 to 299, unlike the under-400 test elsewhere. For example, a
        // 304 reply lands in this error branch here but would be decoded as an envelope in the
        // other methods.
        if (!response.status.isSuccess()) {
            val code = response.status.value
            // The body is read without a fallback, so a failure to read it leaves this function
            // and reaches the caller's safeApiCall.
            return ApiResponse.Error(extractErrorMessage(response.body<String>(), code), code)
        }
        val wrapper: NetworkResponse<BookingSubmissionResultDto> = response.body()
        val data = wrapper.data
        // Success needs the exact "success" status and non-null data. Otherwise the envelope's
        // message, or the generic text, is returned with the envelope's code.
        return if (wrapper.status == "success" && data != null) ApiResponse.Success(data)
        else ApiResponse.Error(wrapper.message ?: getStringInternal(genericErrorResource), wrapper.code)
    }

    /**
     * Asks the server whether a proposed start and end clash with an existing occurrence. It has
     * no catch ladder, so any exception here goes straight to safeApiCall.
     */
    suspend fun overlapOccurrence(
        token: String,
        proposedStart: String,
        proposedEnd: String,
        excludeOccurrenceId: Long?
    ): ApiResponse<OverlapCheckResultDto?> = safeApiCall {
        val response = httpClient.post {
            url("client/occurrences/overlap_check/")
            visitor(token)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("proposed_start", JsonPrimitive(proposedStart))
                    put("proposed_end", JsonPrimitive(proposedEnd))
                    // A null exclude id omits the key. Passing an id keeps that occurrence from
                    // being counted against itself.
                    if (excludeOccurrenceId != null) {
                        put("exclude_occurrence_id", JsonPrimitive(excludeOccurrenceId))
                    }
                }
            )
        }

        when {
            // Only 2xx replies are decoded as the envelope. Every other status goes to the
            // raw-text branch.
            response.status.isSuccess() -> {
                val wrapper: NetworkResponse<OverlapCheckResultDto?> = response.body()
                // Unlike the other methods, non-null data is not required, because a successful
                // check with null data is a valid answer.
                if (wrapper.status == "success") {
                    // data:null means no overlap; data:{...} means a conflict
                    ApiResponse.Success(wrapper.data)
                } else {
                    ApiResponse.Error(wrapper.message ?: getStringInternal(genericErrorResource), wrapper.code)
                }
            }
            else -> {
                // The error body is read without a fallback. A read failure propagates to
                // safeApiCall instead of becoming an Error here.
                val errorBody: String = response.body()
                val code = response.status.value
                ApiResponse.Error(extractErrorMessage(errorBody, code), code)
            }
        }
    }

    /**
     * The cancel request runs inside the try, so send-time failures reach the catch clauses below.
     */
    override suspend fun cancel(token: String, appointmentId: Long): ApiResponse<IdDto> = safeApiCall {
        try {
            // No body is sent. The appointment id in the path and the visitor header are all the
            // endpoint receives.
            val response = httpClient.post {
                url("client/appointments/$appointmentId/cancel/")
                visitor(token)
            }
            when {
                response.status.value < 400 -> {
                    val wrapper: NetworkResponse<IdDto> = response.body()
                    if (wrapper.status == "success" && wrapper.data != null) {
                        ApiResponse.Success(wrapper.data)
                    } else {
                        ApiResponse.Error(wrapper.message ?: getStringInternal(genericErrorResource), wrapper.code)
                    }
                }
                else -> {
                    // The type is given on the variable, so body() decodes the reply as plain
                    // text. An unreadable body becomes "".
                    val errorBody: String = try { response.body() } catch (_: Exception) { "" }
                    val code = response.status.value
                    ApiResponse.Error(extractErrorMessage(errorBody, code), code)
                }
            }
        } catch (e: ClientRequestException) {
            val errorBody = try { e.response.body<String>() } catch (_: Exception) { "" }
            val code = e.response.status.value
            // The status code comes from the exception's response and is used both as the error
            // code and as input to extractErrorMessage.
            ApiResponse.Error(extractErrorMessage(errorBody, code), code)
        } catch (_: HttpRequestTimeoutException) {
            ApiResponse.Error(getStringInternal(connectionTimeoutResource), 408)
        } catch (_: UnresolvedAddressException) {
            ApiResponse.Error(getStringInternal(noInternetResource), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // The message is chosen by the same ordered substring checks as the other methods, and
            // the code is always 500.
            ApiResponse.Error(
                when {
                    msg.contains("UnresolvedAddressException", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) -> getStringInternal(noInternetResource)
                    msg.contains("ConnectException", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) -> getStringInternal(serverConnectionFailedResource)
                    msg.contains("SocketTimeoutException", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) -> getStringInternal(connectionTimeoutResource)
                    msg.contains("SSLException", ignoreCase = true) -> getStringInternal(sslErrorResource)
                    else -> getStringInternal(genericErrorResource)
                },
                500
            )
        }
    }
}
