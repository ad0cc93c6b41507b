package xyz.garrira.javid.belvirio.feature.booking

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.domain.model.business.Business

/** Max length for a client-supplied custom service name. */
internal const val CUSTOM_SERVICE_MAX = 100

/** Maps the fine booking steps onto their displayed phase (null for terminal DONE). */
fun BookingStep.phase(): BookingPhase? = when (this) {
    BookingStep.SERVICES -> BookingPhase.SERVICE
    BookingStep.SLOT -> BookingPhase.TIME
    // Phone, code, name and confirm steps share one displayed phase, so the indicator stays put
    // through verification.
    BookingStep.PHONE, BookingStep.CODE, BookingStep.NAME, BookingStep.CONFIRM -> BookingPhase.CONFIRM
    BookingStep.PAYMENT -> BookingPhase.PAY
    BookingStep.DONE -> null
}

/**
 * True when this business requires a pre-payment deposit: deposit mode is MANDATORY,
 * a positive deposit amount is set, and the deposit can actually be collected.
 */
fun Business.expectsDeposit(): Boolean =
    depositMode == "MANDATORY" && (depositAmount ?: 0) > 0 && depositCollectable()

/**
 * True when the deposit can be collected: no method restriction, CARD accepted, or ONLINE
 * accepted and configured (gateway or payment link). When [Business.acceptedPaymentMethods]
 * is null we fall back to [Business.paymentMethod] only.
 */
fun Business.depositCollectable(): Boolean {
    // If both lists are null the methods are empty, which counts as collectable.
    val methods = acceptedPaymentMethods ?: listOfNotNull(paymentMethod)
    return methods.isEmpty() ||
        "CARD" in methods ||
        ("ONLINE" in methods && (onlineGatewayEnabled || paymentLink.isNotBlank()))
}

/**
 * Derives the displayed phases for this booking. SERVICE is present only when the
 * business offers a service step. TIME and CONFIRM are always present. PAY is included
 * when a deposit is expected, when [paymentRequested] is true, or when the current
 * [step] is already the payment step.
 */
fun bookingPhases(
    business: Business?,
    step: BookingStep,
    paymentRequested: Boolean = false,
): List<BookingPhase> = buildList {
    if (business?.offersServiceStep() == true) add(BookingPhase.SERVICE)
    add(BookingPhase.TIME)
    add(BookingPhase.CONFIRM)
    // Including PAY whenever step is PAYMENT means currentPhaseIndex always finds the active
    // phase, even when no deposit is expected.
    if (business?.expectsDeposit() == true || paymentRequested || step == BookingStep.PAYMENT) {
        add(BookingPhase.PAY)
    }
}

/**
 * Index of the active phase within [phases] for the current [step]. On DONE (or any
 * step whose phase isn't displayed) every phase reads as done, so the index is
 * phases.size.
 */
fun currentPhaseIndex(phases: List<BookingPhase>, step: BookingStep): Int {
    val current = step.phase() ?: return phases.size
    // A phase left out of the list reads as all done, e.g. step SERVICES when SERVICE is absent
    // gives phases.size.
    return phases.indexOf(current).let { if (it >= 0) it else phases.size }
}

/** True if navigating [from] -> [to] moves forward through the flow (slide direction). */
fun isForward(from: BookingStep, to: BookingStep): Boolean = to.ordinal > from.ordinal

/** Hour of a time-slot label ("08:00") for day-part grouping; 0 when unparseable. */
fun TimeSlotDto.hour(): Int = time.substringBefore(':').trim().toIntOrNull() ?: 0

/**
 * Example: 11 gives MORNING, 12 gives AFTERNOON, 17 gives EVENING; an unparseable slot (hour 0)
 * lands in MORNING.
 */
fun dayPartOf(hour: Int): DayPart = when {
    hour < 12 -> DayPart.MORNING
    hour < 17 -> DayPart.AFTERNOON
    else -> DayPart.EVENING
}

/**
 * Groups slots into non-empty day-parts in chronological order (morning -> evening).
 * Slot order within a part is preserved.
 */
fun groupByDayPart(slots: List<TimeSlotDto>): List<Pair<DayPart, List<TimeSlotDto>>> =
    slots.groupBy { dayPartOf(it.hour()) }
        .toList()
        .sortedBy { it.first.ordinal }

/**
 * Payment options offered for settlement, in display order. ONLINE only when the business
 * accepts it AND it is configured (gateway or payment link); CARD when no methods are listed
 * or CARD is accepted; CASH when the deposit mode isn't MANDATORY and either CASH is accepted
 * or the mode is OPTIONAL. Under MANDATORY, CASH is offered only if nothing else is.
 */
fun paymentOptions(
    methods: List<String>,
    depositMode: String?,
    onlineGateway: Boolean,
    paymentLink: String,
): List<PaymentOption> = buildList {
    // Uses the same configured test as depositCollectable, so an unconfigured ONLINE is never
    // offered.
    if ("ONLINE" in methods && (onlineGateway || paymentLink.isNotBlank())) add(PaymentOption.ONLINE)
    if (methods.isEmpty() || "CARD" in methods) add(PaymentOption.CARD)
    if (depositMode != "MANDATORY" && ("CASH" in methods || depositMode == "OPTIONAL")) {
        add(PaymentOption.CASH)
    }
    // Runs after the other adds. Under MANDATORY, CASH is the fallback only when neither ONLINE
    // nor CARD was added, so this list is never empty. Other modes can still yield an empty list.
    if (depositMode == "MANDATORY" && isEmpty()) add(PaymentOption.CASH)
}

/** Normalize a paymentLink to a URI a link handler can open, or null if there's none. */
fun paymentLinkUrl(link: String): String? {
    val trimmed = link.trim()
    if (trimmed.isEmpty()) return null
    return if (trimmed.startsWith("http")) trimmed else "https://$trimmed"
}

/**
 * Whether this business asks the client to pick a service before a time. True when it
 * has a concrete service list OR allows the client to add a custom one.
 */
fun Business.offersServiceStep(): Boolean = services.isNotEmpty() || allowClientAddService

/**
 * Normalizes a client-typed custom service name: replace the comma characters
 * (",", "،") with spaces, trim, and clamp to [CUSTOM_SERVICE_MAX]. Returns null when
 * nothing usable remains.
 */
internal fun customServiceName(raw: String): String? =
    raw.replace(",", " ").replace("،", " ").trim().take(CUSTOM_SERVICE_MAX).takeIf { it.isNotEmpty() }

/** Card payment can only be submitted with a receipt image OR a typed tracking reference. */
fun canSubmitCardPayment(reference: String, hasReceipt: Boolean): Boolean =
    hasReceipt || reference.isNotBlank()
