/*
 * Builds the cards of the business detail screen and the rows and pills that go inside them.
 * GroupCard is the frame: it pads the card vertically and gives its title and inset content the
 * page margin, while flush content gets no side padding and runs the card's full width. LinkRow
 * and the quick-pick section are built to go in that flush part, so each sets its own side
 * padding. QuickPickSection reads the day strip and slot list from the detail state and hands day
 * and slot taps back to its caller.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.feature.booking.DayStrip
import xyz.garrira.javid.belvirio.feature.booking.enterStagger
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** Content padding of a row that runs edge to edge inside a card, lined up with the card's text. */
val bleedPadding = PaddingValues(horizontal = Space.page)

/**
 * One card of the detail screen. [index] is the card's place among the visible cards and sets
 * its turn in the entrance. [content] sits inside the card's padding, [flushContent] runs edge to
 * edge under it (map preview, link rows).
 */
@Composable
fun GroupCard(
    title: String?,
    index: Int,
    flushContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The horizontal page padding here sits outside the Surface, so cards are inset from the
    // screen edges. The index passed to enterStagger sets when this card enters relative to the
    // others.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.page).enterStagger(index),
        shape = Radius.md,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Only vertical padding is set at this level; side padding is given to each child instead,
        // so the flush part can reach both edges of the card.
        Column(Modifier.padding(vertical = Space.md)) {
            // With no title, the first block begins right at the card's top padding.
            if (title != null) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = Space.page).padding(bottom = Space.sm),
                )
            }
            // Inset content is placed above flush content whenever both are given.
            if (content != null) Column(Modifier.padding(horizontal = Space.page)) { content() }
            // No side padding here, so anything placed in this column must pad itself, as LinkRow
            // does with Space.page and slot rows do with bleedPadding.
            if (flushContent != null) Column { flushContent() }
        }
    }
}

/** An icon and a line of text, with an optional action label; clickable when [onClick] is set. */
@Composable
fun LinkRow(
    icon: ImageVector,
    title: String,
    actionLabel: String? = null,
    accent: Color,
    titleColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: (() -> Unit)?,
) {
    // The click is added before the padding, so the padded margin is also part of the touch area;
    // with a null onClick the row gets no click handling at all.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = Space.page, vertical = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given here; the title text beside the icon carries the
        // meaning.
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(Space.lg))
        // With weight(1f), the texts take all the width left after the 20dp icon and the spacer.
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor, style = MaterialTheme.typography.bodyMedium)
            if (actionLabel != null) {
                // The action label uses the accent colour, the same tint as the icon.
                Text(actionLabel, color = accent, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Day strip, the day's free slots and the first-free shortcut ([firstFreeSlot] = label to action). */
@Composable
fun QuickPickSection(
    state: ClientBusinessDetailState,
    cardIndex: Int,
    onSelectDay: (Int) -> Unit,
    onSelectSlot: (TimeSlotDto) -> Unit,
    firstFreeSlot: Pair<String, () -> Unit>?,
) {
    // Everything goes in the flush part of the card, so the day strip and slot row run edge to
    // edge. The first-free shortcut button shows above the strip only when firstFreeSlot is not
    // null.
    GroupCard("نوبت سریع", cardIndex, flushContent = {
        firstFreeSlot?.let { (label, onClick) ->
            TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = Space.sm)) { Text(label) }
        }
        DayStrip(state.days, state.selectedDay, onSelectDay)
        Spacer(Modifier.height(Space.md))
        val slots = state.slots.filter { it.available }
        when {
            // Loading is checked first, so a spinner replaces any older slots still in the state:
            // with isLoadingSlots true and three free slots, only the spinner shows.
            state.isLoadingSlots -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // The empty check runs on the filtered list, so a day with five slots that are all
            // unavailable shows this message.
            slots.isEmpty() -> Text(
                "برای این روز نوبت خالی نیست",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = Space.page),
            )
            else -> LazyRow(contentPadding = bleedPadding, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // The item count and the index i both refer to the filtered list, and the
                // timestamp serves as the key. Timestamps must therefore be unique among the free
                // slots, since a lazy list needs distinct keys.
                items(
                    slots.size,
                    key = ItemKeyLambda({ it.timestamp }, slots),
                    contentType = ItemContentTypeLambda(NullContentType, slots),
                ) { i -> QuickPickItemContent(slots, state, onSelectSlot)(this, i) }
            }
        }
    })
}

/** A free slot's time as a pill; the selected one is filled. */
@Composable
fun TimePill(slot: TimeSlotDto, selected: Boolean, onClick: () -> Unit) {
    // The background is drawn before the click and padding are added, so the filled shape and the
    // touch area both cover the padded pill. Selection swaps two colour pairs: onPrimary on
    // primary, or onSurface on surfaceVariant.
    Text(
        slot.time.toPersianDigits(),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .background(
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                Radius.sm,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = Space.lg, vertical = Space.sm),
    )
}
