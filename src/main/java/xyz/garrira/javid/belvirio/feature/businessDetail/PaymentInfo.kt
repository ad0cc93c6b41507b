package xyz.garrira.javid.belvirio.feature.businessDetail

/** The deposit and the accepted payment methods. */
data class PaymentInfo(
    val deposit: String?,
    val methods: List<String>,
)
