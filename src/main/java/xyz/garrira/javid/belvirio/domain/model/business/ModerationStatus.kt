package xyz.garrira.javid.belvirio.domain.model.business

/** Where a business's profile stands in the platform's review. */
enum class ModerationStatus {
    PENDING, APPROVED, REJECTED;

    companion object {
        /** The status named [raw] ignoring case; null or unknown gives [PENDING]. */
        fun fromString(raw: String?): ModerationStatus =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: PENDING
    }
}
