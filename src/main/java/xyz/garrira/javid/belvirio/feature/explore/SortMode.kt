package xyz.garrira.javid.belvirio.feature.explore

/**
 * Ordering preference for the results: [apiValue] is the value sent to the
 * server, [label] the text shown to the user.
 */
enum class SortMode(
    val apiValue: String,
    val label: String,
) {
    /**
     * apiValue goes to the server, and label is only shown.
     */
    RECOMMENDED(apiValue = "recommended", label = "پیشنهادی"),
    DISTANCE(apiValue = "distance", label = "نزدیک\u200cترین"),
}
