package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

// Grid of time slots grouped by day part, with each group's label, its count of
// free slots, and rows of four slot cells.
@Composable
fun SlotGrid(
    slots: List<TimeSlotDto>,
    selected: TimeSlotDto?,
    onSelect: (TimeSlotDto) -> Unit,
    animationKey: Any,
) {
    // Grouping reruns only when the slots list changes, not when the selection changes.
    val grouped = remember(slots) { groupByDayPart(slots) }
    Column(verticalArrangement = Arrangement.spacedBy(Space.lg)) {
        // The stagger index keeps counting across all groups.
        var delayIdx = 0
        grouped.forEach { (part, partSlots) ->
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        part.label,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(Space.sm))
                    val availableInPart = partSlots.count { it.available }
                    // With no free slots the header shows a fixed label instead of a zero count.
                    Text(
                        text = if (availableInPart == 0) "پر" else "${availableInPart.toPersianDigits()} نوبت خالی",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Rows hold at most four cells, so 10 slots split into rows of 4, 4 and 2.
                partSlots.chunked(4).forEach { rowSlots ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each cell takes the next stagger index, and a cell is marked selected
                        // when it equals the selected slot.
                        rowSlots.forEach { slot ->
                            SlotCell(
                                slot,
                                slot == selected,
                                Modifier
                                    .weight(1f)
                                    .enterStagger(delayIdx++, animationKey, 18),
                                { onSelect(slot) },
                            )
                        }
                        // Weighted spacers fill the missing cells so a short last row keeps the
                        // same cell width as full rows; 6 slots give a second row of 2 cells and 2
                        // spacers.
                        repeat(4 - rowSlots.size) { Spacer(Modifier.weight(1f)) } // pad last row
                    }
                }
            }
        }
    }
}
