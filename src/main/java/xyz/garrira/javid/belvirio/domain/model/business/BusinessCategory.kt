package xyz.garrira.javid.belvirio.domain.model.business

/** A business's category: its wire [value], its Persian name and its group. */
enum class BusinessCategory(
    val value: String,
    val persianName: String,
    val group: BusinessCategoryGroup,
) {
    GENERAL_PRACTITIONER("GENERAL_PRACTITIONER", "پزشک عمومی", BusinessCategoryGroup.MEDICAL),
    SPECIALIST("SPECIALIST", "پزشک متخصص", BusinessCategoryGroup.MEDICAL),
    CLINIC("CLINIC", "درمانگاه", BusinessCategoryGroup.MEDICAL),
    DENTIST("DENTIST", "دندان‌پزشک", BusinessCategoryGroup.DENTAL),
    ORTHODONTIST("ORTHODONTIST", "ارتودنتیست", BusinessCategoryGroup.DENTAL),
    PSYCHOLOGIST("PSYCHOLOGIST", "روان‌شناس و مشاور", BusinessCategoryGroup.HEALTH),
    PHYSIOTHERAPY("PHYSIOTHERAPY", "فیزیوتراپی", BusinessCategoryGroup.HEALTH),
    NUTRITION("NUTRITION", "تغذیه و رژیم", BusinessCategoryGroup.HEALTH),
    BEAUTY_SALON("BEAUTY_SALON", "سالن زیبایی", BusinessCategoryGroup.BEAUTY),
    BARBERSHOP("BARBERSHOP", "آرایشگاه مردانه", BusinessCategoryGroup.BEAUTY),
    LAWYER("LAWYER", "وکیل", BusinessCategoryGroup.PROFESSIONAL),
    ACCOUNTANT("ACCOUNTANT", "حسابدار", BusinessCategoryGroup.PROFESSIONAL),
    TUTORING("TUTORING", "آموزشگاه", BusinessCategoryGroup.EDUCATION),
    GYM("GYM", "باشگاه ورزشی", BusinessCategoryGroup.EDUCATION),
    REPAIR("REPAIR", "تعمیرات", BusinessCategoryGroup.TRADES),
    OTHER("OTHER", "سایر", BusinessCategoryGroup.OTHER);

    companion object {
        /** The category whose value matches [raw] ignoring case; null or unknown gives [OTHER]. */
        fun fromString(raw: String?): BusinessCategory =
            entries.firstOrNull { it.value.equals(raw, ignoreCase = true) } ?: OTHER
    }
}
