package xyz.garrira.javid.belvirio.core.utils

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/** Date and time conversions for the texts the server sends. */
object DateTimeUtils {

    /**
     * Epoch milliseconds of an ISO-8601 date-time such as "2025-03-20T09:30:00Z" or
     * "2025-03-20T13:00:00+03:30". A text without an offset is read as UTC; an empty or unreadable
     * text gives 0.
     */
    fun parseIsoToEpochMillis(iso: String): Long =
        runCatching { Instant.parse(iso).toEpochMilliseconds() }
            .recoverCatching { LocalDateTime.parse(iso).toInstant(TimeZone.UTC).toEpochMilliseconds() }
            .getOrDefault(0L)
}
