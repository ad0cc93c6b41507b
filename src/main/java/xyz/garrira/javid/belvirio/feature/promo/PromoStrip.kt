package xyz.garrira.javid.belvirio.feature.promo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Tag
import com.composables.icons.lucide.X
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.utils.openUrl
import xyz.garrira.javid.belvirio.core.utils.rememberReducedMotion
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoPlacement
import xyz.garrira.javid.belvirio.feature.discovery.Space

/**
 * The promo banner: a primary-tinted strip with a sweeping shine (switched off under reduced
 * motion). It is hidden entirely while there is no promo.
 *
 * [overlap] is added as the strip's bottom padding and subtracted from the height it reports, so
 * that part of the strip extends under whatever sits directly below it. [shape] is used for the
 * strip's backgrounds. [modifier] is applied to the animated slot.
 */
@Composable
fun PromoStrip(
    placement: PromoPlacement,
    onOpenBusiness: (Long) -> Unit,
    shape: Shape,
    modifier: Modifier = Modifier,
    overlap: Dp = 0.dp,
    // One ViewModel per placement, keyed by the placement's name.
    viewModel: PromoViewModel = koinViewModel(key = "promo-${placement.name}"),
) {
    // This reruns only when placement changes and reloads the ViewModel for the new placement.
    LaunchedEffect(placement) { viewModel.load(placement) }
    val promo by viewModel.current.collectAsState()
    val sheetEnter = expandVertically(
        animationSpec = tween(380, easing = FastOutSlowInEasing),
    ) + fadeIn()
    val sheetExit = shrinkVertically() + fadeOut()
    AnimatedVisibility(
        visible = promo != null,
        modifier = modifier.overlapBottom(overlap),
        enter = sheetEnter,
        exit = sheetExit,
    ) {
        // AnimatedVisibility keeps composing this content during its exit animation, after the
        // promo has already been cleared. The first promo seen here serves as a fallback so the
        // strip still renders while it animates out.
        val firstSeen = remember { promo }
        // With no current or remembered promo, the content composes nothing.
        val dto = promo ?: firstSeen ?: return@AnimatedVisibility
        StripBody(
            dto = dto,
            shape = shape,
            bottomPadding = overlap,
            onClick = {
                val businessId = dto.businessId
                if (businessId != null) {
                    // A business id takes precedence over the link. With no id and a blank link, a
                    // tap does nothing.
                    onOpenBusiness(businessId)
                } else if (dto.linkUrl.isNotBlank()) {
                    openUrl(dto.linkUrl)
                }
            },
            onClose = viewModel::dismiss,
        )
    }
}

/** Reports a height reduced by [overlap], letting the content extend under what sits below. */
private fun Modifier.overlapBottom(overlap: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Coerce the overlap to the measured height so the result is never negative.
    val trim = overlap.roundToPx().coerceAtMost(placeable.height)
    // The strip is placed at the top and keeps its full measured height, but reports `trim` less,
    // so its bottom extends under the next item. For example, a 44dp row plus 12dp of overlap
    // padding measures 56dp and reports 44dp.
    layout(placeable.width, placeable.height - trim) { placeable.place(0, 0) }
}

@Composable
private fun StripBody(
    dto: PromoDto,
    shape: Shape,
    bottomPadding: Dp,
    onClick: () -> Unit,
    onClose: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val reduced = rememberReducedMotion()

    // The sweeping shine: after a delay, a highlight sweeps across the strip and restarts.
    // Under reduced motion the overlay stays fully transparent.
    val transition = rememberInfiniteTransition(label = "promoSweep")
    // Sweep runs from -0.3 to 1.3, past both edges, so the highlight band starts and ends off the
    // strip. Each cycle is a 1800 ms pause and then a 2600 ms sweep, 4400 ms in all.
    val sweep by transition.animateFloat(
        initialValue = -0.3f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2600, delayMillis = 1800),
            repeatMode = RepeatMode.Restart,
        ),
        label = "promoShine",
    )

    // The transparent brush keeps the same layering as the animated one without drawing anything.
    val brush = if (reduced) {
        Brush.horizontalGradient(listOf(accent.copy(alpha = 0f), accent.copy(alpha = 0f)))
    } else {
        val shine = MaterialTheme.colorScheme.surface.copy(alpha = 0.35f)
        // Clamping keeps every stop within 0..1 and in ascending order. At sweep 0.5 the band
        // fades in from 0.35, peaks at 0.5 and fades out by 0.65.
        Brush.horizontalGradient(
            0f to accent.copy(alpha = 0f),
            (sweep - 0.15f).coerceIn(0f, 1f) to accent.copy(alpha = 0f),
            sweep.coerceIn(0f, 1f) to shine,
            (sweep + 0.15f).coerceIn(0f, 1f) to accent.copy(alpha = 0f),
            1f to accent.copy(alpha = 0f),
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            // A faint primary tint as the base, with the shine layered on top, both in [shape].
            .background(
                Brush.horizontalGradient(listOf(accent.copy(alpha = 0.20f), accent.copy(alpha = 0.1f))),
                shape,
            )
            .background(brush, shape)
            .clickable(onClick = onClick)
            .padding(bottom = bottomPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tag icon, the promo text, an optional action label and the close button, on one line
        // at least 44dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(start = Space.lg, end = Space.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(Lucide.Tag, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
            Spacer(Modifier.width(Space.sm))
            // The weight gives the text all space left over, so the pill and close button keep
            // their size at the end, and long text is cut with an ellipsis.
            Text(
                text = dto.text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
            // The action label is shown as a filled primary pill.
            if (dto.actionLabel.isNotBlank()) {
                // The gap is added only together with the pill, so there is no stray spacing
                // without an action label.
                Spacer(Modifier.width(Space.sm))
                Text(
                    text = dto.actionLabel,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier
                        .background(accent, CircleShape)
                        .padding(horizontal = Space.md, vertical = 4.dp),
                )
            }
            // This sits inside the clickable strip. A tap here runs onClose rather than the
            // strip's onClick.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clickable(onClick = onClose)
                    .graphicsLayer { alpha = 0.7f },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Lucide.X, contentDescription = "بستن", modifier = Modifier.size(16.dp))
            }
        }
    }
}
