package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** The deposit and the accepted payment methods. */
data class PaymentInfo(
    val deposit: String?,
    val methods: List<String>,
)

const val DEPOSIT_MANDATORY = "MANDATORY"
const val DEPOSIT_OPTIONAL = "OPTIONAL"

private val PAYMENT_METHOD_LABELS = mapOf(
    "ONLINE" to "پرداخت آنلاین",
    "GATEWAY" to "پرداخت آنلاین",
    "CARD" to "کارت به کارت",
    "CASH" to "پرداخت حضوری",
)

/** 250000 → "۲۵۰٬۰۰۰ تومان". */
fun formatToman(amount: Int): String =
    amount.toString()
        .reversed()
        .chunked(3)
        .joinToString("٬")   // Arabic thousands separator
        .reversed()
        .toPersianDigits() +
        " تومان"

/** Builds the Payment card model from a Business, or null when there is
 *  nothing meaningful to show (no deposit AND no known method). */
fun paymentInfo(business: Business): PaymentInfo? {
    // A deposit of zero or less counts as none, and an unrecognised depositMode also yields no
    // deposit line.
    val deposit = business.depositAmount
        ?.takeIf { it > 0 }
        ?.let { amount ->
            when (business.depositMode) {
                DEPOSIT_MANDATORY ->
                    "بیعانه ${formatToman(amount)} هنگام رزرو"

                DEPOSIT_OPTIONAL ->
                    "بیعانه اختیاری ${formatToman(amount)}"

                else -> null
            }
        }

    // A non-null list overrides paymentMethod, even when empty. Unknown codes drop out; ONLINE and
    // GATEWAY share a label, so distinct shows it once.
    val methods = (business.acceptedPaymentMethods ?: listOfNotNull(business.paymentMethod))
        .mapNotNull { PAYMENT_METHOD_LABELS[it] }
        .distinct()

    if (deposit == null && methods.isEmpty()) return null
    return PaymentInfo(deposit, methods)
}
