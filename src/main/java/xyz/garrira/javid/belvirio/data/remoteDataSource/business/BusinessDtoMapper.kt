package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import xyz.garrira.javid.belvirio.core.utils.DateTimeUtils
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.InsuranceDto
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.domain.model.business.BusinessCategory
import xyz.garrira.javid.belvirio.domain.model.business.Insurance
import xyz.garrira.javid.belvirio.domain.model.business.ModerationStatus
import xyz.garrira.javid.belvirio.domain.model.business.ReminderDelivery

/**
 * Copies each field one-for-one with no defaults, so the Insurance holds exactly what the server
 * sent.
 */
fun InsuranceDto.toDomain() = Insurance(
    id = id, name = name, slug = slug, insuranceType = insuranceType, logo = logo,
)

/**
 * The categoryDisplay fallback passes the raw category to BusinessCategory.fromString, not the
 * OTHER-defaulted value used for category. So a null category and a null display are resolved by
 * whatever fromString does with null. Null phone, address, logo, payment, card, moderation and
 * location strings become "", so callers test for emptiness rather than null.
 */
fun BusinessDto.toDomain(): Business {
    // createdAt goes to the parser with no null guard. moderationSubmittedAt below is guarded with
    // ?.let and becomes 0L when absent, so 0L in that field means no submission time.
    val createdAtMillis =
        DateTimeUtils.parseIsoToEpochMillis(createdAt)
    return Business(
        id = id, title = title,
        category = category ?: BusinessCategory.OTHER.value,
        categoryDisplay = categoryDisplay
            ?: BusinessCategory.fromString(category).persianName,
        uniqueCode = uniqueCode, phone = phone ?: "", extraPhones = extraPhones,
        socialLinks = socialLinks, address = address ?: "",
        logo = logo ?: "",
        defaultServiceDuration = defaultServiceDuration,
        workStartHour = workStartHour, workEndHour = workEndHour,
        workStartMinute = workStartMinute, workEndMinute = workEndMinute,
        closedWeekdays = closedWeekdays,
        notificationEnabled = notificationEnabled,
        notificationTypes = notificationTypes,
        notificationMinutesBefore = notificationMinutesBefore,
        createdAt = createdAtMillis,
        allowAnonymousView = allowAnonymousView,
        notifyOwnerBySms = notifyOwnerBySms,
        paymentMethod = paymentMethod,
        acceptedPaymentMethods = acceptedPaymentMethods,
        maxAppointmentsPerHour = maxAppointmentsPerHour,
        depositMode = depositMode, depositAmount = depositAmount,
        merchantId = merchantId ?: "",
        paymentLink = paymentLink ?: "",
        onlineGatewayEnabled = onlineGatewayEnabled,
        cardNumber = cardNumber ?: "",
        cardOwnerName = cardOwnerName ?: "",
        bio = bio ?: "",
        moderationStatus = ModerationStatus.fromString(moderationStatus),
        moderationStatusDisplay = moderationStatusDisplay ?: "",
        moderationNote = moderationNote ?: "",
        moderationSubmittedAt =
            moderationSubmittedAt
                ?.let { DateTimeUtils.parseIsoToEpochMillis(it) }
                ?: 0L,
        isLocked = isLocked,
        themeColor = themeColor ?: "",
        bookingEnabled = bookingEnabled,
        noticeEnabled = noticeEnabled,
        noticeMessage = noticeMessage ?: "",
        enableReminderSms = enableReminderSms,
        reminderDelivery = reminderDelivery ?: ReminderDelivery.MANUAL.value,
        services = services,
        allowClientAddService = allowClientAddService,
        latitude = latitude,
        longitude = longitude,
        locationApproximate = locationApproximate,
        locationRadiusM = locationRadiusM,
        province = province ?: "",
        city = city ?: "",
        neighborhood = neighborhood ?: "",
        isClaimed = isClaimed,
        distanceKm = distanceKm,
        onlineBookingRequestsCount = onlineBookingRequestsCount,
        followersCount = followersCount, isFollowing = isFollowing,
        insurances = insurances.map { it.toDomain() },
        firstFreeSlot = firstFreeSlot,
        firstVisitDiscount = firstVisitDiscount,
    )
}
