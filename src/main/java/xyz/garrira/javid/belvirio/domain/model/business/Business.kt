package xyz.garrira.javid.belvirio.domain.model.business

/**
 * A business as the app shows it, built from BusinessDto by toDomain(). Texts the server may leave
 * out are "" here; times are epoch milliseconds (0 when unknown); closedWeekdays counts 0 = Monday
 * to 6 = Sunday.
 */
data class Business(
    val id: Long,
    val title: String,
    val category: String,
    val categoryDisplay: String,
    val uniqueCode: String?,
    val phone: String,
    val extraPhones: List<String>,
    val socialLinks: Map<String, String>,
    val address: String,
    val logo: String,
    val defaultServiceDuration: Int,
    val workStartHour: Int,
    val workEndHour: Int,
    val workStartMinute: Int,
    val workEndMinute: Int,
    val closedWeekdays: List<Int>,
    val notificationEnabled: Boolean,
    val notificationTypes: List<String>,
    val notificationMinutesBefore: Int,
    val createdAt: Long,
    val allowAnonymousView: Boolean,
    val notifyOwnerBySms: Boolean,
    val paymentMethod: String?,
    val acceptedPaymentMethods: List<String>?,
    val maxAppointmentsPerHour: Int?,
    val depositMode: String?,
    val depositAmount: Int?,
    val merchantId: String,
    val paymentLink: String,
    val onlineGatewayEnabled: Boolean,
    val cardNumber: String,
    val cardOwnerName: String,
    val bio: String,
    val moderationStatus: ModerationStatus,
    val moderationStatusDisplay: String,
    val moderationNote: String,
    val moderationSubmittedAt: Long,
    val isLocked: Boolean,
    val themeColor: String,
    val bookingEnabled: Boolean,
    val noticeEnabled: Boolean,
    val noticeMessage: String,
    val enableReminderSms: Boolean,
    val reminderDelivery: String,
    val services: List<String>,
    val allowClientAddService: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val locationApproximate: Boolean,
    val locationRadiusM: Int?,
    val province: String,
    val city: String,
    val neighborhood: String,
    val isClaimed: Boolean,
    val distanceKm: Double?,
    val onlineBookingRequestsCount: Int,
    val followersCount: Int,
    val isFollowing: Boolean?,
    val insurances: List<Insurance>,
    val firstFreeSlot: Long?,
    val firstVisitDiscount: Int?,
) {
    /** The category text shown under the title. */
    val categoryLabel: String get() = categoryDisplay

    /**
     * Where directions lead: the location, unless it is only approximate (an area, not a door);
     * null hides the directions actions.
     */
    val routeLatitude: Double? get() = latitude.takeUnless { locationApproximate }
    val routeLongitude: Double? get() = longitude.takeUnless { locationApproximate }
}

/** Whether the business lists the insurance with this slug among the ones it accepts. */
fun Business.acceptsInsurance(slug: String): Boolean = insurances.any { it.slug == slug }
