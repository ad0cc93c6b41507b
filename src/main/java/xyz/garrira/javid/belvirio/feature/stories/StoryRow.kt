/*
 * Shows a horizontal row of story bubbles whose data comes from a StoryCenter held in the Koin
 * scope. StoryRow collects the rings, the seen set and the visitor token, refreshes the feed when
 * the city or token changes, and passes each ring to Bubble. On a tap it hands StoryCenter the
 * tapped ring plus a queue of later unseen rings. Bubble draws one ring with a staggered pop-in
 * scale, a border that depends on watched state, and a logo, using the file-level size, corner and
 * gradient values.
 */
package xyz.garrira.javid.belvirio.feature.stories

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Store
import kotlinx.coroutines.delay
import kotlin.time.Clock
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.currentKoinScope
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.main_icon
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion

/**
 * Row of story bubbles. Unseen rings are moved to the front (stable within each group) so
 * new stories are never hidden behind already-watched ones. The whole row is hidden when empty.
 */
@Composable
fun StoryRow(
    cityCode: Int?,
    modifier: Modifier = Modifier,
) {
    val scope = currentKoinScope()
    // Keyed on scope, so the StoryCenter lookup happens once per scope rather than on every
    // recomposition.
    val center = remember(scope) { scope.get<StoryCenter>() }
    val rings by center.rings.collectAsState()
    val seen by center.seen.collectAsState()
    // Because the initial value is null, the effect below first runs with a null token and then
    // restarts once a stored non-null token is emitted, so startup can trigger two refreshes.
    val visitorToken by PreferencesManager.visitorToken.collectAsState(initial = null)

    // Refresh on first composition and whenever the city or visitor token changes.
    LaunchedEffect(cityCode, visitorToken) {
        // Restarting the effect cancels the coroutine of the previous refresh call, so a quick
        // city change does not leave an older request running in this effect.
        center.refreshFeed(cityCode, Clock.System.now().toEpochMilliseconds())
    }

    // Unseen first (stable), so a fresh story lands on the leading edge.
    val ordered = remember(rings, seen) { rings.sortedBy { it.businessId in seen } }

    AnimatedVisibility(
        visible = ordered.isNotEmpty(),
        modifier = modifier,
        enter = fadeIn() + expandHorizontally(),
    ) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            itemsIndexed(
                items = ordered,
                key = { _, ring -> ring.businessId },
            ) { index, ring ->
                val watched = ring.businessId in seen
                Bubble(
                    ring = ring,
                    watched = watched,
                    index = index,
                    modifier = Modifier.animateItem(),
                    onClick = {
                        center.open(
                            ring.businessId,
                            ordered.drop(index + 1)
                                .filter { it.businessId !in seen }
                                .map { it.businessId },
                        )
                    },
                )
            }
        }
    }
}

/**
 * Renders one ring as a clickable rounded tile whose pop-in delay comes from its index in the row.
 */
@Composable
private fun Bubble(
    ring: StoryRingDto,
    watched: Boolean,
    index: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current

    // Scale-in with a staggered delay, capped at the sixth bubble.
    val scale = remember { Animatable(if (reducedMotion) 1f else 0f) }
    LaunchedEffect(Unit) {
        // Index 2 waits 140 ms, and any index from 6 upward waits the maximum of 420 ms.
        delay(index.coerceAtMost(6) * 70L)
        scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMediumLow))
    }

    val bubbleShape = RoundedCornerShape(Corner.dp)
    val logoShape = RoundedCornerShape(10.dp)
    val ringModifier =
        if (watched) {
            Modifier.border(1.5.dp, MaterialTheme.colorScheme.outlineVariant, bubbleShape)
        } else {
            Modifier.border(2.5.dp, Ring, bubbleShape)
        }

    // graphicsLayer scales the border along with the logo. Because clickable follows the outer
    // clip, the ripple stays inside the bubble shape. The 4 dp padding leaves a 38 dp logo area
    // with its own tighter clip.
    Box(
        modifier =
            modifier
                .size(Size)
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                }.clip(bubbleShape)
                .then(ringModifier)
                .clickable(onClick = onClick)
                .padding(4.dp)
                .clip(logoShape)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .semantics { contentDescription = "استوری ${ring.title}" },
        contentAlignment = Alignment.Center,
    ) {
        // The platform flag takes priority over any logo URL.
        if (ring.platform) {
            Image(
                painter = painterResource(Res.drawable.main_icon),
                contentDescription = null,
                modifier = Modifier.size(Size),
                contentScale = ContentScale.Crop,
            )
        } else if (ring.logo != null) {
            AsyncImage(
                model = ring.logo,
                contentDescription = null,
                modifier = Modifier.size(Size),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback when a ring is neither a platform ring nor has a logo.
            Icon(
                Lucide.Store,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

private val Size = 46.dp
/**
 * Stored as a plain Int and turned into dp where the shape is built.
 */
private const val Corner = 14

/** Conic gradient ring, applied to unseen bubbles only. */
private val Ring =
    Brush.sweepGradient(
        listOf(
            Color(0xFFA78BFA),
            Color(0xFF7C3AED),
            Color(0xFFC026D3),
            Color(0xFFA78BFA),
        ),
    )
