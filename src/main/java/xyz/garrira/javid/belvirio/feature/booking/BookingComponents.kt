package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.Space
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import kotlinx.datetime.isoDayNumber
import xyz.garrira.javid.belvirio.core.utils.DateTimeUtils
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.animation.core.Animatable
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import xyz.garrira.javid.belvirio.core.ui.components.shimmer
import androidx.compose.animation.expandVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.shrinkVertically
import androidx.compose.ui.graphics.Brush
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.launch
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.lazy.LazyItemScope

/** Horizontal step indicator: dotted track that fills to the current step, with labels. */
@Composable
fun StepIndicator(phases: List<BookingPhase>, current: Int, modifier: Modifier = Modifier) {
    // The flag is read once for the whole row and passed into each connector's animation spec
    // below.
    val reducedMotion = LocalReducedMotion.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Space.page, vertical = Space.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each phase emits a dot, and every phase except the last is followed by a connector, so n
        // phases give n dots and n-1 tracks. Example: 4 phases with current = 2 give dots 0 and 1
        // done, dot 2 active and dot 3 pending, with tracks 0 and 1 filled and track 2 empty.
        phases.forEachIndexed { index, phase ->
            val reached = index < current
            // Active needs exact equality. A current past lastIndex marks every dot done and none
            // active, and a negative current leaves every dot pending.
            val isCurrent = index == current
            // Done and active can never both be true, because reached uses a strict less-than and
            // isCurrent uses equality.
            StepDot(index = index, label = phase.label, done = reached, active = isCurrent)
            if (index < phases.lastIndex) {
                // The track fill animates between steps; it jumps instantly under reduced motion.
                val fill by animateFloatAsState(
                    targetValue = if (index < current) 1f else 0f,
                    animationSpec = if (reducedMotion) tween(0) else tween(420, easing = FastOutSlowInEasing),
                    label = "stepTrack",
                )
                // The top padding of DotSize / 2 - 1dp gives 24 / 2 - 1 = 11dp. With the 2dp
                // height, the line is centred at 12dp, level with the middle of the dots. The
                // weight makes all connectors share the width left after the dots.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = Space.xs, top = DotSize / 2 - 1.dp, end = Space.xs)
                        .height(2.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // The inner bar takes the animated fraction of the track width, from 0 to 1.
                    // The parent's clip keeps the filled part inside the track's rounded ends.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fill)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
    }
}

/**
 * This is shared by SlotGrid's rows and by SlotGridShimmer, so the loading placeholder has the
 * same number of columns as the real grid.
 */
private const val SLOT_COLUMNS = 4

/**
 * The track's top padding in StepIndicator is derived from this size. Changing it keeps the
 * connectors centred on the dots.
 */
private val DotSize = 24.dp

// One numbered step dot with its animated halo, ring and label.
@Composable
private fun StepDot(index: Int, label: String, done: Boolean, active: Boolean) {
    val reduced = LocalReducedMotion.current
    val primary = MaterialTheme.colorScheme.primary

    // Animated colour + a soft halo on the active dot so the current
    // step visibly pops.
    val dotBg by animateColorAsState(
        targetValue = if (done || active) primary else MaterialTheme.colorScheme.surface,
        label = "dotBg",
    )
    // Under reduced motion the halo jumps straight to its target. Otherwise an underdamped spring
    // (damping 0.5) lets it overshoot before settling, so the active dot visibly bounces.
    val halo by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = if (reduced) tween(durationMillis = 0) else spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "dotHalo",
    )
    val labelColor by animateColorAsState(
        targetValue = if (done || active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        label = "dotLabel",
    )

    // The step's semantics are filled in by stepDotSemantics on this receiver. Descendants are not
    // merged, so the number and label texts keep their own nodes.
    Column(
        modifier = Modifier.semantics(mergeDescendants = false) {
            stepDotSemantics(index, label, done, active, this)
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The halo Box is declared first so it is drawn underneath the dot that follows.
        Box(contentAlignment = Alignment.Center) {
            // Halo ring (only meaningful on the active step).
            Box(
                modifier = Modifier
                    .size(DotSize)
                    .graphicsLayer {
                        // At halo = 1 the 24dp halo grows to 1.45 × 24 ≈ 34.8dp at full opacity.
                        // At halo = 0 it is the dot's size and fully transparent, so it cannot be
                        // seen.
                        scaleX = 1f + halo * 0.45f
                        scaleY = 1f + halo * 0.45f
                        alpha = halo
                    }
                    .background(primary.copy(alpha = 0.16f), CircleShape),
            )
            // The dot is filled with the primary colour once it is done or active. Pending dots
            // get the surface colour with a 1dp outline instead.
            Box(
                modifier = Modifier
                    .size(DotSize)
                    .background(dotBg, CircleShape)
                    .then(
                        if (done || active) Modifier
                        else Modifier.border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The content switches only on done. Going from pending to active keeps the number
                // and only recolours it, and the check icon scales in when a step becomes done.
                AnimatedContent(
                    targetState = done,
                    transitionSpec = {
                        (scaleIn(initialScale = 0.4f) + fadeIn()) togetherWith
                            (scaleOut(targetScale = 0.4f) + fadeOut())
                    },
                    label = "dotContent",
                ) { isDone ->
                    if (isDone) {
                        Icon(
                            Lucide.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        // Steps are shown 1-based in Persian digits, so index 0 reads as the first
                        // digit.
                        Text(
                            (index + 1).toPersianDigits(),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(Space.xs))
        // Only the active step's label is bold. Done and active labels share the stronger
        // onSurface colour.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = labelColor,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

// Full-width primary button that confirms clicks with haptic feedback and
// cross-fades its label out while it is busy.
@Composable
fun PrimaryAction(
    text: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticFeedback.current
    val source = remember { MutableInteractionSource() }
    // A busy button is disabled, so taps while the work is running cannot call onClick again.
    val isEnabled = enabled && !busy
    // The click lambda is remembered on haptics and onClick, so it stays the same object across
    // recompositions until either one changes. The Confirm haptic fires before the caller's
    // onClick.
    Button(
        onClick = remember(haptics, onClick) { { haptics.performHapticFeedback(HapticFeedbackType.Confirm); onClick() } },
        modifier = modifier.fillMaxWidth().height(52.dp).pressScale(source, 0.97f),
        enabled = isEnabled,
        shape = Radius.md,
        interactionSource = source,
    ) {
        // The target is null while busy and the text otherwise. Both entering and leaving busy
        // cross-fade, and so does a text change while not busy.
        AnimatedContent(
            targetState = if (busy) null else text,
            transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) },
            label = "actionLabel",
        ) { label ->
            if (label == null) {
                CircularProgressIndicator()
            } else {
                Text(label)
            }
        }
    }
}

/** Check indicator that fills and scales in when checked. */
@Composable
private fun CheckCircle(checked: Boolean, reduced: Boolean) {
    // Unchecked circles are transparent with a 1.5dp outline. Checked ones fill with primary and
    // drop the outline.
    val bgColor by animateColorAsState(
        if (checked) MaterialTheme.colorScheme.primary else Color.Transparent,
        label = "checkBg",
    )
    // The scale goes from 0 to 1 with selectSpring(reduced), so the check mark grows out of the
    // centre when checked.
    val circleScale by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = selectSpring(reduced),
        label = "checkScale",
    )
    Box(
        modifier = Modifier.size(22.dp).background(bgColor, CircleShape)
            .then(if (checked) Modifier else Modifier.border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape)),
        contentAlignment = Alignment.Center
    ) {
        // The icon is always composed and only scaled to 0 when unchecked. The 22dp box therefore
        // keeps its size in both states.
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
    // The list state outlives recompositions, so the scroll position survives selection changes.
    val listState = rememberLazyListState()
    val reduced = LocalReducedMotion.current
    // This runs on first composition and again each time selected changes. Example: selected = 5
    // scrolls so item 4 leads, and selected = 0 coerces to item 0.
    LaunchedEffect(selected) {
        val target = (selected - 1).coerceAtLeast(0)   // keep one day before the selection in view
        if (reduced) listState.scrollToItem(target) else listState.animateScrollToItem(target)
    }
    LazyRow(
        state = listState,
        contentPadding = PaddingValues(horizontal = Space.page),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        // Keys come from each day's date string, so the dates must be unique (LazyRow rejects
        // duplicate keys). Cards keep their identity when the list is rebuilt. The item passes the
        // index and the whole list, and DayStripItem looks up the day itself.
        itemsIndexed(days, key = { _, day -> day.date.toString() }) { index, day ->
            DayStripItem(index, days, selected, onSelect)
        }
    }
}

// A selectable day cell; closed days are struck through and dimmed unless selected.
@Composable
private fun DayCard(day: BookingDay, index: Int, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val reduced = LocalReducedMotion.current
    val haptic = LocalHapticFeedback.current
    val interaction = remember { MutableInteractionSource() }
    val colors = MaterialTheme.colorScheme
    // Background and scale use selectSpring(reduced). The two text colours use the default colour
    // animation even under reduced motion.
    val bg by animateColorAsState(if (selected) colors.primary else colors.surface, selectSpring<Color>(reduced), label = "dayBg")
    val fg by animateColorAsState(if (selected) colors.onPrimary else colors.onSurface, label = "dayFg")
    val sub by animateColorAsState(if (selected) colors.onPrimary.copy(alpha = 0.8f) else colors.onSurfaceVariant, label = "daySub")
    // Unselected cards sit at 94% scale, so the selected card reads as lifted. With reduced
    // motion, selectSpring decides how the change plays.
    val lift by animateFloatAsState(if (selected) 1f else 0.94f, selectSpring<Float>(reduced), label = "dayScale")
    Surface(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onClick()
        },
        modifier = modifier
            .width(64.dp)
            .height(84.dp)
            .graphicsLayer {
                // The selection lift and the closed-day dimming share one graphics layer. A closed
                // day drawn at 55% opacity returns to full opacity while it is selected.
                scaleX = lift
                scaleY = lift
                alpha = if (day.closed && !selected) 0.55f else 1f
            }
            .pressScale(interaction, 0.92f)
            .semantics { this.selected = selected },
        shape = Radius.md,
        color = bg,
        border = if (selected) null else BorderStroke(1.dp, colors.outlineVariant),
        interactionSource = interaction,
    ) {
        Column(
            modifier = Modifier.padding(vertical = Space.sm),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weekday label also receives the index, so it can depend on the day's position in
            // the strip and not only on the day itself.
            Text(weekdayLabel(day, index), style = MaterialTheme.typography.labelSmall, color = sub, maxLines = 1)
            Text(
                day.jalaliDayOfMonth(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = fg,
                textDecoration = if (day.closed) TextDecoration.LineThrough else null,
            )
            // For closed days the fixed label replaces the month name, and the day number above is
            // struck through.
            Text(
                if (day.closed) "تعطیل" else day.jalaliMonthName(),
                style = MaterialTheme.typography.labelSmall,
                color = sub,
                maxLines = 1,
            )
        }
    }
}

// Draws a single time slot with its colours, press and selection feedback.
@Composable
private fun SlotCell(
    dto: TimeSlotDto,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    val haptic = LocalHapticFeedback.current
    val interaction = remember { MutableInteractionSource() }
    val cs = MaterialTheme.colorScheme
    // Selection wins over availability. An unavailable slot gets a raised container colour, and
    // its text fades to 60% alpha.
    val bg by animateColorAsState(
        when {
            selected -> cs.primary
            dto.available -> cs.surface
            else -> cs.surfaceContainerHigh
        },
        label = "slotBg",
    )
    val fg by animateColorAsState(
        when {
            selected -> cs.onPrimary
            dto.available -> cs.onSurface
            else -> cs.onSurfaceVariant.copy(alpha = 0.6f)
        },
        label = "slotFg",
    )
    // A selected slot "pops" with a bouncy spring; reduced-motion: no pop.
    val pop = remember { Animatable(1f) }
    // On selection the scale snaps to 0.88 and then springs back to 1. Stiffness 1500 keeps this
    // quick, and damping 0.5 gives a small overshoot. Deselection runs nothing, because each pop
    // already ends at 1.
    LaunchedEffect(selected) {
        if (selected && !reducedMotion) {
            pop.snapTo(0.88f)
            pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
        }
    }
    // Surface's enabled is tied to availability, so full slots cannot be clicked. The haptic tick
    // and onClick only run for available slots.
    Surface(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onClick()
        },
        modifier = modifier
            .height(44.dp) // at least 44dp touch target
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .pressScale(interaction, pressedScale = 0.92f)
            .semantics(mergeDescendants = false) {
                this.selected = selected
                // Only unavailable slots get an explicit description: the time in Persian digits
                // plus a "full" suffix. Available slots are announced from their text.
                if (!dto.available) contentDescription = "${toPersianDigits(dto.time)}، پر شده"
            },
        enabled = dto.available,
        shape = Radius.md,
        color = bg,
        border = if (!selected && dto.available) BorderStroke(1.dp, cs.outlineVariant) else null,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Full slots strike through their time. Selected slots use bold weight and other slots
            // use medium.
            Text(
                toPersianDigits(dto.time),
                color = fg,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                textDecoration = if (dto.available) null else TextDecoration.LineThrough,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * This loading placeholder mirrors SlotGrid: a short header bar, then three rows of SLOT_COLUMNS
 * cells. The cells are 44dp high, the same as SlotCell.
 */
@Composable
internal fun SlotGridShimmer() {
    // The pulse collapses to a calm surface when reduced motion is on.
    val reduce = LocalReducedMotion.current
    // One modifier is built and reused on every placeholder box. Reduced motion swaps the shimmer
    // for a static, clipped surface-coloured block.
    val shimmer = if (reduce) {
        Modifier
            .clip(Radius.md)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
    } else {
        Modifier.shimmer(Radius.md)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        // The 72dp bar takes the place of a day-part header with its free-slot count.
        Box(modifier = Modifier.width(72.dp).height(14.dp).then(shimmer))
        repeat(3) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                repeat(SLOT_COLUMNS) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .then(shimmer),
                    )
                }
            }
        }
    }
}

/**
 * A selectable payment option.
 *
 * [details] (optional) is content rendered INSIDE the card. The card stays a
 * selectable target as a whole; the inner content is purely informational.
 *
 * The press scale wraps the Surface via [pressScale]; the semantic `onClick`
 * is unchanged (the scale is visual-only).
 */
@Composable
internal fun PaymentOptionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    details: (@Composable () -> Unit)? = null,
) {
    val reduce = LocalReducedMotion.current
    // A deliberate selection tick, only when a not-yet-selected card is chosen.
    val haptics = LocalHapticFeedback.current
    val pressSource = remember { MutableInteractionSource() }
    val border by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outlineVariant
        },
        label = "payBorder",
    )
    // The selection also animates a 1dp → 1.5dp border-width thickening.
    val borderWidth by animateDpAsState(
        targetValue = if (selected) 1.5.dp else 1.dp,
        label = "payBorderWidth",
    )
    // Unlike the border colour and width, the container tint is not animated. It switches in one
    // frame when selection changes.
    val container = if (selected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    // The haptic tick fires only when the card was unselected. onSelect is still called on every
    // tap, including taps on an already selected card.
    Surface(
        onClick = {
            if (!selected) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onSelect()
        },
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressSource, pressedScale = 0.98f)
            .semantics(mergeDescendants = false) {
                this.selected = selected
            },
        shape = Radius.md,
        color = container,
        border = BorderStroke(borderWidth, border),
        interactionSource = pressSource,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Details are composed only while the card is selected. Under reduced motion they
            // appear and disappear at once. Otherwise AnimatedVisibility runs its default enter
            // and exit transitions.
            if (details != null) {
                if (reduce) {
                    if (selected) details()
                } else {
                    AnimatedVisibility(visible = selected) { details() }
                }
            }
        }
    }
}

/**
 * This overload differs from the internal one by its instant flag and onClick parameter. Calls
 * resolve by signature. It is built on DarkCard with fixed gradient brushes instead of theme
 * surface colours.
 */
@Composable
fun PaymentOptionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    instant: Boolean,
    onClick: () -> Unit,
    content: (@Composable () -> Unit)? = null
) {
    // Only the selected state takes a theme colour, for the border. The unselected border and both
    // gradients use fixed ARGB colours, so they do not follow the theme.
    DarkCard(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else Color(0x223A4D6A)),
        brush = if (selected) Brush.linearGradient(listOf(Color(0x3322D3EE), Color(0xAA13263E))) else Brush.verticalGradient(listOf(Color(0xCC142337), Color(0xE611172A)))
    ) {
        Column(Modifier.padding(Space.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The instant flag is passed as RadioDot's reduced argument, so an instant card
                // also gets selectSpring(true) for its inner dot.
                RadioDot(selected, instant)
                Spacer(Modifier.width(Space.md))
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Extra content is only shown while the option is selected
            if (content != null) {
                // When instant is set, content appears and leaves through zero-length fades.
                // Otherwise it expands and shrinks with springs combined with fades, and the exit
                // spring is stiffer than the enter spring.
                AnimatedVisibility(
                    visible = selected,
                    enter = if (instant) fadeIn(animationSpec = tween(0)) else expandVertically(spring(stiffness = Spring.StiffnessMediumLow)) + fadeIn(),
                    exit = if (instant) fadeOut(animationSpec = tween(0)) else shrinkVertically(spring(stiffness = Spring.StiffnessMedium)) + fadeOut()
                ) {
                    Column(Modifier.padding(top = Space.md), verticalArrangement = Arrangement.spacedBy(Space.md)) {
                        content()
                    }
                }
            }
        }
    }
}

// Radio dot composable: draws a selection ring and an animated inner dot.
@Composable
private fun RadioDot(selected: Boolean, reduced: Boolean) {
    val ringColor by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        },
        label = "radioRing",
    )
    // The 10dp inner dot scales from 0 to 1 inside the 22dp ring, so an unselected radio shows
    // only the ring.
    val innerScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = selectSpring(reduced),
        label = "radioInner",
    )
    Box(
        modifier = Modifier
            .size(22.dp)
            .border(2.dp, ringColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .scale(innerScale)
                .background(MaterialTheme.colorScheme.primary, CircleShape),
        )
    }
}

// ─────────────────────────── انیمشن تیک تیک ───────────────────────────
// تیک کشیده‌شونده + حلقهٔ دایرهٔ گسترنده + هالهٔ پر شدن؛ برای تاییدآمیز بودن، فقط یکبار اجرا.
// در حالت کاهش حرکت، حالت پایانی مستقیم نمایش داده می‌شود (بدون حرکت).
@Composable
fun AnimatedCheck(
    diameter: Dp = 96.dp,
    onSettled: () -> Unit = {},
) {
    val reduced = LocalReducedMotion.current
    // Under reduced motion all three progress values start at 1, so the first frame already shows
    // the filled circle and the complete tick.
    val fillP = remember { Animatable(if (reduced) 1f else 0f) }
    val ringP = remember { Animatable(if (reduced) 1f else 0f) }
    val strokeP = remember { Animatable(if (reduced) 1f else 0f) }

    // The Unit key runs this once per entry into composition. Timeline: the fill runs 0–380ms and
    // the ring 0–700ms, both in child coroutines. The stroke waits 220ms and then takes 380ms. So
    // onSettled fires at about 600ms, while the ring is still fading. If the composable leaves
    // first, the effect is cancelled and onSettled is not called.
    LaunchedEffect(Unit) {
        if (reduced) {
            onSettled()
            return@LaunchedEffect
        }
        launch { fillP.animateTo(1f, tween(380, easing = FastOutSlowInEasing)) }
        launch { ringP.animateTo(1f, tween(700, easing = LinearEasing)) }
        kotlinx.coroutines.delay(220)
        strokeP.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
        onSettled()
    }
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary

    // مسیرها یک‌بار ساخته و در هر رسم دوباره استفاده می‌شوند.
    val tickPath = androidx.compose.runtime.remember { Path() }
    val seg = androidx.compose.runtime.remember { Path() }
    val pathMeasure = androidx.compose.runtime.remember { PathMeasure() }

    // گسترهٔ بوم بزرگ‌تر است تا حلقهٔ گسترنده در لبه‌ها بریده نشود.
    val stageSize = 1.5f * diameter

    // With the default 96dp diameter the canvas is 144dp, a 72dp half-width. The ring's largest
    // radius, 1.45 × 48dp = 69.6dp plus half its 3dp stroke, and the 1.18 × 48dp ≈ 56.6dp soft
    // circle both fit inside.
    Canvas(modifier = Modifier
        .size(stageSize)
        .semantics { contentDescription = "نوبت ثبت شد" },
    ) {
        // r is half the requested diameter in pixels. All circle radii, tick coordinates and the
        // stroke width scale from it.
        val r = diameter.toPx() / 2f
        val c = center

        // حلقهٔ گسترنده (هاله)
        if (!reduced && ringP.value < 1f) {
            // The ring grows from r to 1.45r while its alpha falls from 0.35 to 0. Example: ringP
            // = 0.5 gives radius 1.225r and alpha 0.175. It stops being drawn once ringP reaches
            // 1.
            val ringRadius = r * (1f + ringP.value * 0.45f)
            val alpha = (1f - ringP.value) * 0.35f
            drawCircle(primary.copy(alpha = alpha), radius = ringRadius, center = c, style = Stroke(width = 3.dp.toPx()))
        }
        // دایرهٔ نرم پس‌زمینه
        drawCircle(primary.copy(alpha = 0.12f), radius = r * 1.18f * fillP.value, center = c)
        // دایرهٔ پر
        drawCircle(primary, radius = r * fillP.value, center = c)

        // تیک کشیده
        if (strokeP.value > 0f) {
            // The remembered path is cleared on every draw before the points are added again, so
            // segments never pile up across frames.
            tickPath.reset()
            val cx = c.x; val cy = c.y
            // مختصات نسبی مرکز
            tickPath.moveTo(cx - r * 0.42f, cy + r * 0.02f)
            tickPath.lineTo(cx - r * 0.12f, cy + r * 0.32f)
            tickPath.lineTo(cx + r * 0.44f, cy - r * 0.28f)

            // The measured length covers both legs: about 0.424r for the short leg and 0.821r for
            // the long one, about 1.245r in total.
            pathMeasure.setPath(tickPath, forceClosed = false)
            seg.reset()
            // The segment copied into seg starts at 0 and grows with progress. Example: strokeP =
            // 0.5 takes about 0.62r, which passes the corner by roughly 0.2r, so the tick draws
            // down and then up.
            pathMeasure.getSegment(0f, pathMeasure.length * strokeP.value, seg, true)
            // The stroke width scales with r (0.14 × 48dp ≈ 6.7dp at the default size). Round caps
            // and joins soften both ends and the corner.
            drawPath(
                path = seg,
                color = onPrimary,
                style = Stroke(width = r * 0.14f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

@Composable
fun SummaryTile(label: String, value: String, modifier: Modifier = Modifier) {
    // The clip comes before the background, so the fill takes the rounded shape. The padding then
    // insets the label and the value inside it.
    Column(
        modifier = modifier
            .clip(Radius.md)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = Space.md, vertical = Space.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Space.xs))
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
    }
}

// A selectable service row with an animated border, tint and press scale.
@Composable
fun ServiceRow(name: String, selected: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    val hapticFeedback = LocalHapticFeedback.current
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val primary = MaterialTheme.colorScheme.primary
    val borderColor by animateColorAsState(
        if (selected) primary else MaterialTheme.colorScheme.outlineVariant,
        label = "serviceBorder"
    )
    val borderWidth by animateDpAsState(if (selected) 1.5.dp else 1.dp, label = "serviceBorderWidth")
    val tint by animateColorAsState(
        if (selected) primary.copy(alpha = 0.06f) else MaterialTheme.colorScheme.surface,
        label = "serviceTint"
    )
    // The haptic type comes from the state before the toggle: a selected row gives ToggleOff and
    // an unselected row gives ToggleOn. onToggle is then called and flips it.
    Surface(onClick = {
        // The row is about to flip, so a selected row signals "off"
        hapticFeedback.performHapticFeedback(if (selected) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn)
        onToggle()
    }, modifier = modifier
        .fillMaxWidth()
        .pressScale(interactionSource, 0.98f)
        .semantics {
        this.selected = selected
    }, shape = Radius.md, color = tint, border = BorderStroke(borderWidth, borderColor), interactionSource = interactionSource) {
        Row(modifier = Modifier.padding(horizontal = Space.lg, vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // The trailing check circle gets the same reduced-motion flag, so its fill-and-scale
            // animation follows the setting.
            CheckCircle(selected, reducedMotion)
        }
    }
}

// Grid of time slots grouped by day part, with each group's label, its count of
// free slots, and rows of four slot cells.
@Composable
fun SlotGrid(
    slots: List<TimeSlotDto>,
    selected: TimeSlotDto?,
    onSelect: (TimeSlotDto) -> Unit,
    animationKey: Any,
) {
    // Grouping is remembered on slots and recomputed only when slots changes. Each entry
    // destructures into a part, which supplies the label, and that part's slots.
    val grouped = remember(slots) { groupByDayPart(slots) }
    Column(verticalArrangement = Arrangement.spacedBy(Space.lg)) {
        // The stagger index keeps counting across all groups.
        var delayIdx = 0
        // Parts with no slots left, or zero free slots, still render their header, and the
        // free-slot count then falls back to the "full" text.
        grouped.forEach { (part, partSlots) ->
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        part.label,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(Space.sm))
                    // Only available slots are counted. Zero switches the text to the single word
                    // for full, and any other count is written in Persian digits.
                    val availableInPart = partSlots.count { it.available }
                    Text(
                        text = if (availableInPart == 0) "پر" else "${availableInPart.toPersianDigits()} نوبت خالی",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Slots are split into rows of SLOT_COLUMNS. Example: 10 slots give rows of 4, 4
                // and 2.
                partSlots.chunked(SLOT_COLUMNS).forEach { rowSlots ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // delayIdx increases once per cell across every group. With 5 morning
                        // slots, the first afternoon slot gets index 5. The stagger index and
                        // animationKey are passed to enterStagger with a step of 18.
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
                        // In the 2-slot row from the example, 2 weighted spacers fill the gap, so
                        // those cells keep a quarter of the width instead of stretching.
                        repeat(SLOT_COLUMNS - rowSlots.size) { Spacer(Modifier.weight(1f)) } // pad last row
                    }
                }
            }
        }
    }
}

@Composable
private fun LazyItemScope.DayStripItem(index: Int, items: List<BookingDay>, selected: Int, onSelect: (Int) -> Unit) {
    // The day is looked up by index in the full list, so the index must be within days' bounds.
    // The same index drives selection, the stagger and the value passed back to onSelect.
    val day = items[index]
    // Day cards use a stagger step of 30, where slot cells use 18.
    DayCard(
        day = day,
        index = index,
        selected = index == selected,
        modifier = Modifier.enterStagger(index = index, stepMillis = 30),
        onClick = { onSelect(index) },
    )
}
