/*
 * Renders two business-detail sections: a prompt for visitors to ask a business without online
 * booking to add it, and a weekly opening-hours table. Both are stateless composables; request
 * state, the counter and the request callback come from the caller. The hours table compares each
 * weekday against the current day from tehranNow() to highlight today.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.IRANIAN_WEEK_ORDER
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.WEEKDAY_NAMES
import xyz.garrira.javid.belvirio.feature.discovery.formatClock
import xyz.garrira.javid.belvirio.feature.discovery.tehranNow
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * The caller owns all state. It passes `loading` while the request is in flight, and `requested`
 * once it has been recorded.
 */
@Composable
internal fun RequestOnlineSection(
    count: Int,
    requested: Boolean,
    loading: Boolean,
    onRequest: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "این مرکز هنوز نوبت آنلاین ندارد",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(Space.xs))
        Text(
            "درخواست دهید تا به مرکز بگوییم نوبت آنلاین می‌خواهید.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Space.md))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while a request is loading, which blocks repeat taps. Once
            // `requested` is true it stays disabled, so a visitor cannot submit twice from this
            // section.
            OutlinedButton(onClick = onRequest, enabled = !requested && !loading, shape = Radius.md) {
                // While loading, a small spinner sits before the label inside the same button
                // rather than replacing it.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(Space.sm))
                }
                Text(if (requested) "درخواست شما ثبت شد" else "درخواست نوبت آنلاین")
            }
            // The counter is hidden when `count` is zero or negative, so a business with no
            // requests shows only the button.
            if (count > 0) {
                Spacer(Modifier.width(Space.md))
                Text(
                    "${count.toPersianDigits()} نفر درخواست داده‌اند",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun WeeklyHours(business: Business) {
    // The `remember` has no keys, so today's index is computed once for as long as this composable
    // stays in composition; it does not move to the next day at midnight. It is an ordinal
    // compared directly with the values in IRANIAN_WEEK_ORDER and closedWeekdays, so all three
    // must use the same day numbering.
    val today = remember { tehranNow().dayOfWeek.ordinal }
    // A single start–end range is built once and shown for every open day; per-day hours are not
    // supported here.
    val hours = "${formatClock(business.workStartHour, business.workStartMinute)} – ${formatClock(business.workEndHour, business.workEndMinute)}"
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        IRANIAN_WEEK_ORDER.forEach { day ->
            val isToday = day == today
            // A day listed in closedWeekdays shows the closed label instead of the hours range.
            val closed = day in business.closedWeekdays
            val color =
                when {
                    // Today is checked first, so a closed today still gets the primary colour and
                    // bold text, while its text still reads closed.
                    isToday -> MaterialTheme.colorScheme.primary

                    closed -> MaterialTheme.colorScheme.onSurfaceVariant

                    else -> MaterialTheme.colorScheme.onSurface
                }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(38.dp)
                        .then(
                            if (isToday) {
                                // The tinted background comes before the padding in the modifier
                                // chain, so the highlight spans the full row and the text is inset
                                // inside it.
                                Modifier.background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                    Radius.sm,
                                )
                            } else {
                                Modifier
                            },
                        ).padding(horizontal = Space.sm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the day name take the remaining width, which pushes the hours
                // text to the row's end.
                Text(
                    WEEKDAY_NAMES[day],
                    modifier = Modifier.weight(1f),
                    color = color,
                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    if (closed) "تعطیل" else hours,
                    color = color,
                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
