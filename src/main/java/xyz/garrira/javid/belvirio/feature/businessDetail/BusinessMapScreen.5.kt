package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.LocateFixed
import com.composables.icons.lucide.Lucide

import kotlin.math.abs
import kotlin.math.max

import ovh.plrapps.mapcompose.api.BoundingBox
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.state.MapState

import xyz.garrira.javid.belvirio.core.location.rememberDirections
import xyz.garrira.javid.belvirio.core.ui.components.map.MapAttribution
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoPlacement
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.explore.ControlButton
import xyz.garrira.javid.belvirio.feature.promo.PromoStrip

/**
 * A two-button floating control. The locate button shows a spinner instead of its icon while
 * locating is true.
 */
@Composable
private fun TripControls(
    onLocate: () -> Unit,
    onCenter: () -> Unit,
    locating: Boolean,
    centerIcon: ImageVector,
    modifier: Modifier = Modifier,
) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
        modifier = modifier,
    ) {
        // Locate-me on top, center-fit below, split by a thin divider
        Column {
            ControlButton(onLocate) {
                if (locating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Lucide.LocateFixed,
                        contentDescription = "مبدا: موقعیت من",
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            ControlButton(onCenter) {
                Icon(
                    centerIcon,
                    contentDescription = "مقصد: مرکز",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Fits both points in view with room for the bottom card. Each span is floored at 2e-5 so
 * identical points still give a non-empty box. Example: a=(0.5,0.5), b=(0.5,0.51) gives span 0.01,
 * x 0.4908..0.5092, top 0.4945, bottom ≈0.5252.
 */
private suspend fun fitBoth(state: MapState, a: Pair<Double, Double>, b: Pair<Double, Double>) {
    val spanX = max(abs(a.first - b.first), 2e-5)
    val spanY = max(abs(a.second - b.second), 2e-5)
    val span = max(spanX, spanY)
    val cx = (a.first + b.first) / 2
    val cy = (a.second + b.second) / 2
    val halfWidth = 0.92 * span
    val halfSpanY = spanY / 2
    // Asymmetric fit: extra room above the pair, and the box stretched downwards for the bottom card
    val top = cy - halfSpanY - 0.55 * span
    // Divides by 0.62 so the pair plus a 0.35*span margin fill the upper 62% of the box, leaving
    // the lower 38% behind the card. In the example, 0.019 of content becomes ≈0.0307 of height.
    val bottom = top + (cy + halfSpanY + span * 0.35 - top) / 0.62f
    state.scrollTo(
        BoundingBox(
            cx - halfWidth,
            top,
            cx + halfWidth,
            bottom,
        ),
        animationSpec = tween(500),
    )
}

@Composable
private fun BottomCard(
    business: Business,
    state: BusinessMapState,
    onLocate: () -> Unit,
    onSettings: () -> Unit,
    onOpenBusiness: (Long) -> Unit,
    modifier: Modifier,
) {
    // Called before any branch so the remembered value stays in the same slot whatever the map
    // state is.
    val directions = rememberDirections()
    Column(modifier = modifier.fillMaxWidth()) {
        // Map attribution, low-profile, above the sheet.
        MapAttribution(
            modifier = Modifier.padding(start = Space.md, bottom = Space.sm),
        )
        // Promo strip for this placement, sitting on top of the card.
        PromoStrip(
            PromoPlacement.BUSINESS_MAP,
            onPromoBusinessTap = onOpenBusiness,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            overlap = 24.dp,
        )
        // Its top corners match the promo strip's shape, and the strip's 24dp overlap equals that
        // radius.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.lg, vertical = Space.md),
                verticalArrangement = Arrangement.spacedBy(Space.xs),
            ) {
                BusinessHeader(business)
                // Stats row — duration / distance / eta
                if (state is BusinessMapState.Ready) {
                    Spacer(Modifier.height(Space.xs))
                    StatsRow(state = state)
                }
                if (state is BusinessMapState.NoLocation) {
                    Spacer(Modifier.height(Space.xs))
                    NoLocationNotice(onLocate = onLocate, onSettings = onSettings)
                }
                if (state is BusinessMapState.Error) {
                    Spacer(Modifier.height(Space.xs))
                    ErrorLine(text = state.message)
                }
                // Get Directions CTA
                if (state is BusinessMapState.Ready && business.latitude != null && business.longitude != null) {
                    Spacer(Modifier.height(Space.xs))
                    GetDirectionsButton(
                        onClick = {
                            directions(
                                business.latitude,
                                business.longitude,
                                business.name,
                            )
                        },
                    )
                }
            }
        }
    }
}
