package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import kotlinx.datetime.isoDayNumber
import xyz.garrira.javid.belvirio.core.utils.DateTimeUtils
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** Check indicator that fills and scales in when checked. */
@Composable
private fun CheckCircle(checked: Boolean, reduced: Boolean) {
    val bgColor by animateColorAsState(
        if (checked) MaterialTheme.colorScheme.primary else Color.Transparent,
        label = "checkBg",
    )
    // Scaling to 0 hides the check while keeping the icon composed, so it can animate both in and
    // out.
    val circleScale by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = selectSpring(reduced),
        label = "checkScale",
    )
    // Unchecked circles get an outline. Checked ones rely on the filled background instead.
    Box(
        modifier = Modifier.size(22.dp).background(bgColor, CircleShape)
            .then(if (checked) Modifier else Modifier.border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Lucide.Check, contentDescription = null,
            modifier = Modifier.size(16.dp).scale(circleScale), tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}

// --- Date carousel -----------------------------------------------------------

/** Jalali day-of-month as a Persian-digit string for a booking day. */
fun BookingDay.jalaliDayOfMonth(): String =
    DateTimeUtils.getJalaliDateParts(startMillis).dayOfMonth.toPersianDigits()

/** Persian (Jalali) month name for a booking day. */
fun BookingDay.jalaliMonthName(): String =
    jalaliMonths[DateTimeUtils.getJalaliDateParts(startMillis).month - 1]

/** A horizontally scrolling row of day cells that keeps the selected day in view. */
@Composable
fun DayStrip(days: List<BookingDay>, selected: Int, onSelect: (Int) -> Unit) {
    val listState = rememberLazyListState()
    val reduced = LocalReducedMotion.current
    // Keyed on selected, so the scroll reruns on every selection change and once on first
    // composition.
    LaunchedEffect(selected) {
        val target = (selected - 1).coerceAtLeast(0)   // keep one day before the selection in view
        // With reduced motion the row jumps straight to the day instead of animating.
        if (reduced) listState.scrollToItem(target) else listState.animateScrollToItem(target)
    }
    LazyRow(
        state = listState,
        contentPadding = PaddingValues(horizontal = Space.page),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        // Keying by date keeps each cell's identity when the day list shifts, so state and
        // animations follow the day rather than its position.
        itemsIndexed(days, key = { _, day -> day.date.toString() }) { index, day ->
            DayStripItem(selected, onSelect, index, day)
        }
    }
}

@Composable
private fun DayStripItem(
    selected: Int,
    onSelect: (Int) -> Unit,
    index: Int,
    day: BookingDay,
) {
    // Selection is by position, so an index outside days highlights no cell.
    val isSelected = index == selected
    val gregorianDay = day.date.dayOfMonth.toString()
    // This takes the first three letters of the uppercase enum name, so January gives "JAN". It is
    // unlocalized and used only in the spoken label.
    val gregorianMonth =
        day.date.month.name
            .take(3)
    Column(
        modifier = Modifier
            .widthIn(min = 60.dp)
            .clip(RoundedCornerShape(Radius.lg))
            .background(if (isSelected) DA.primary else MaterialTheme.colorScheme.surface)
            .then(
                if (isSelected) {
                    // The selected cell has no border; its filled background marks it.
                    Modifier
                } else {
                    Modifier.border(
                        0.5.dp,
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                        RoundedCornerShape(Radius.lg)
                    )
                }
            )
            .selectable(
                selected = isSelected,
                role = Role.RadioButton,
                onClick = { if (index != selected) onSelect(index) }
            )
            .semantics {
                // The spoken label joins three parts with commas: today, tomorrow or the Gregorian
                // day with its localized month name, then the Jalali date, then the Gregorian day
                // with its short month. For example, today on 5 March reads "<today>,<Jalali
                // date>,5 MAR".
                contentDescription = "${
                    when {
                        day.isToday -> strings.timeLabelToday
                        day.isTomorrow -> strings.timeLabelTomorrow
                        else -> "$gregorianDay ${strings.months[day.date.month.ordinal]}"
                    }
                },${day.jalaliDayOfMonth()} ${day.jalaliMonthName()},$gregorianDay $gregorianMonth"
            }.padding(horizontal = Space.base, vertical = Space.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // isoDayNumber runs from 1 for Monday to 7 for Sunday, so dayNames must start with Monday
        // at index 0.
        Text(strings.dayNames[day.date.dayOfWeek.isoDayNumber - 1], style = MaterialTheme.typography.labelSmall, color = if (isSelected) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f) else Slate500)
        Text(
            day.jalaliDayOfMonth(), style = MaterialTheme.typography.titleMedium,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
        )
        // When a day is flagged both today and tomorrow, the today badge wins.
        val badge = when {
            day.isToday -> strings.timeLabelToday; day.isTomorrow -> strings.timeLabelTomorrow; else -> null
        }
        if (badge != null) {
            Text(badge, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = if (isSelected) MaterialTheme.colorScheme.onPrimary else DA.primary)
        }
    }
}
