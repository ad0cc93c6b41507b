package xyz.garrira.javid.belvirio.domain.model.business

/** A business's category: its wire [value], its Persian name and its group. */
enum class BusinessCategory(
    val value: String,
    val persianName: String,
    val group: BusinessCategoryGroup,
) {
    GENERAL_PHYSICIAN("GENERAL_PHYSICIAN", "پزشک عمومی", BusinessCategoryGroup.MEDICAL),
    PEDIATRICIAN("PEDIATRICIAN", "متخصص کودکان", BusinessCategoryGroup.MEDICAL),
    CLINIC("CLINIC", "درمانگاه", BusinessCategoryGroup.MEDICAL),
    DENTIST("DENTIST", "دندان‌پزشک", BusinessCategoryGroup.DENTAL),
    PSYCHOLOGIST("PSYCHOLOGIST", "روان‌شناس", BusinessCategoryGroup.HEALTH),
    PHYSIOTHERAPY("PHYSIOTHERAPY", "فیزیوتراپی", BusinessCategoryGroup.HEALTH),
    HAIR_SALON("HAIR_SALON", "آرایشگاه زنانه", BusinessCategoryGroup.BEAUTY),
    BARBERSHOP("BARBERSHOP", "آرایشگاه مردانه", BusinessCategoryGroup.BEAUTY),
    LAWYER("LAWYER", "وکیل", BusinessCategoryGroup.PROFESSIONAL),
    ACCOUNTANT("ACCOUNTANT", "حسابدار", BusinessCategoryGroup.PROFESSIONAL),
    LANGUAGE_SCHOOL("LANGUAGE_SCHOOL", "آموزشگاه زبان", BusinessCategoryGroup.EDUCATION),
    GYM("GYM", "باشگاه ورزشی", BusinessCategoryGroup.EDUCATION),
    REPAIR("REPAIR", "تعمیرات", BusinessCategoryGroup.TRADES),
    OTHER("OTHER", "سایر", BusinessCategoryGroup.OTHER);

    companion object {
        /** The category whose value matches [raw] ignoring case; null or unknown gives [OTHER]. */
        fun fromString(raw: String?): BusinessCategory =
            entries.firstOrNull { it.value.equals(raw, ignoreCase = true) } ?: OTHER
    }
}
