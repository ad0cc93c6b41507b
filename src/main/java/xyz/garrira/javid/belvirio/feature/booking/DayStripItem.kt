package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.DayStripItem(index: Int, items: List<BookingDay>, selected: Int, onSelect: (Int) -> Unit) {
    // The index must lie within items. Only the card whose index equals selected is marked
    // selected.
    val day = items[index]
    DayCard(
        day = day,
        index = index,
        selected = index == selected,
        modifier = Modifier.enterStagger(index = index, stepMillis = 30),
        onClick = { onSelect(index) },
    )
}
