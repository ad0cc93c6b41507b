package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

private const val CARD_DONE = "واریز ثبت شد؛ با تایید مرکز قطعی می\u200cشود"

// وضعیت‌هایی که موعد در آن‌ها هنوز قابل لغو است.
val CANCELLABLE_STATUSES =
    setOf("LOCKED", "PENDING_APPROVAL", "PENDING_VERIFICATION", "WAITING", "CONFIRMED")

/** برچسب فارسی یک `QueueStatus` برای کارت موعد (رشتهٔ ناشناخته را خام برمی‌گرداند). */
fun statusLabel(status: String): String = when (status) {
    "LOCKED" -> "در انتظار پرداخت بیعانه"
    "PENDING_APPROVAL" -> "در انتظار تایید مرکز"
    "PENDING_VERIFICATION" -> "در انتظار تایید واریز"
    "WAITING" -> "در صف"
    "CONFIRMED" -> "تایید شده"
    "IN_PROGRESS" -> "در حال انجام"
    "COMPLETED" -> "انجام شده"
    "NO_SHOW" -> "غیبت"
    "CANCELLED" -> "لغو شده"
    else -> status
}

/**
 * A non-null list wins even when empty; only null falls back to paymentMethod. If both are null,
 * neither card nor cash payment is offered.
 */
private fun ClientAppointmentDto.acceptedMethods(): List<String> =
    business.acceptedPaymentMethods ?: listOfNotNull(business.paymentMethod)

/** «واریز کارتی و ثبت فیش» شرط دارد: LOCKED + CARD جزو روش‌های پذیرفته‌شده + شمارهٔ کارت غیرخالی. */
fun ClientAppointmentDto.canPayByCard(): Boolean =
    status == "LOCKED" &&
        acceptedMethods().contains("CARD") &&
        !cardNumber.isNullOrBlank()

/** «پرداخت نقدی» فقط وقتی LOCKED + CASH پذیرفته باشد. */
fun ClientAppointmentDto.canPayCash(): Boolean =
    status == "LOCKED" && acceptedMethods().contains("CASH")
