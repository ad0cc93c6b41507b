package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.AppointmentPageDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.AvailableSlotsDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.IdDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OnlinePaymentDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpSendResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.OtpVerifyResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.RegisterResponseDto

/**
 * The client-facing booking API — sign-in, discovery, booking, and appointment
 * management.
 *
 * Every function returns an [ApiResponse].
 */
interface BookingApi {

    // -- Sign-in --------------------------------------------------------------

    /** Ask the server to text a sign-in code to [phone]. */
    suspend fun sendOtp(phone: String): ApiResponse<OtpSendResponseDto>

    /** Verify a sign-in code sent to [phone]. */
    suspend fun verifyOtp(phone: String, code: String): ApiResponse<OtpVerifyResponseDto>

    /** Finish sign-in using the register token. */
    suspend fun register(
        phone: String,
        registerToken: String,
        name: String,
    ): ApiResponse<RegisterResponseDto>

    // -- Booking --------------------------------------------------------------

    /** Open slots the business still has free on [date]. */
    suspend fun availableSlots(businessId: Long, date: String): ApiResponse<AvailableSlotsDto>

    /** Book a slot. */
    suspend fun book(token: String, request: BookRequestDto): ApiResponse<BookResponseDto>

    /** All of the caller's appointments. */
    suspend fun myAppointments(token: String): ApiResponse<AppointmentPageDto>

    /** Cancel an appointment. */
    suspend fun cancel(token: String, appointmentId: Long): ApiResponse<IdDto>

    /** Mark an appointment paid with the given method and reference. */
    suspend fun pay(
        token: String,
        appointmentId: Long,
        method: String,
        reference: String,
    ): ApiResponse<IdDto>

    /** Attach a receipt image as payment, reporting upload progress. */
    suspend fun payWithReceipt(
        token: String,
        appointmentId: Long,
        reference: String,
        receipt: ByteArray,
        onProgress: (Float) -> Unit,
    ): ApiResponse<IdDto>

    /** Pay an appointment online, returning the checkout details to open. */
    suspend fun payOnline(token: String, appointmentId: Long): ApiResponse<OnlinePaymentDto>
}
