package xyz.garrira.javid.belvirio.feature.discovery

/** Open/close status of a business's working hours, as shown to the user. */
data class OpenStatus(
    val tone: OpenTone,
    /** e.g. "باز است" / "بسته" / "به‌زودی بسته می‌شود". */
    val headline: String,
    /** e.g. "تا ۲۰:۰۰" / "فردا از ۰۹:۰۰" — may be empty. */
    val detail: String,
)
