package xyz.garrira.javid.belvirio.feature.appointments

/** Tab a status belongs to; see tabOf. */
enum class AppointmentTab(val label: String) {
    /**
     * tabOf also sends every unrecognised status to this tab.
     */
    UPCOMING("آینده"),
    PAST("گذشته"),
    CANCELLED("لغو شده"),
}
