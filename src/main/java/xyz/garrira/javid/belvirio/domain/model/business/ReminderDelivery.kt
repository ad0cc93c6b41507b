package xyz.garrira.javid.belvirio.domain.model.business

/** How appointment reminders reach customers; [value] is the wire text. */
enum class ReminderDelivery(val value: String) {
    MANUAL("MANUAL"),
}
