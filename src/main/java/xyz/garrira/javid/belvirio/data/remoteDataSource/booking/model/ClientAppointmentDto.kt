/*
 * Holds one client appointment decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties and nesting the business as a BusinessDto.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto

/**
 * Fields with defaults may be missing from the JSON and fall back to null, false or an empty list;
 * id, business, appointmentDate and status have none, so decoding fails without them.
 */
@Serializable
data class ClientAppointmentDto(
    val id: Long,
    val business: BusinessDto,
    @SerialName("appointment_date") val appointmentDate: Long,
    val status: String,
    @SerialName("queue_position") val queuePosition: Int? = null,
    @SerialName("card_number") val cardNumber: String? = null,
    @SerialName("card_owner_name") val cardOwnerName: String? = null,
    @SerialName("reminder_sms_sent") val reminderSmsSent: Boolean = false,
    @SerialName("reminder_push_sent") val reminderPushSent: Boolean = false,
    val description: String? = null,
    @SerialName("selected_services") val selectedServices: List<String> = emptyList(),
    @SerialName("payment_reference") val paymentReference: String? = null,
    @SerialName("payment_receipt") val paymentReceipt: String? = null,
    @SerialName("deposit_payment_method") val depositPaymentMethod: String? = null,
)
