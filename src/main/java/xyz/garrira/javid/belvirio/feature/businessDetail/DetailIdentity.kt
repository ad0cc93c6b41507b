/*
 * Composables for the business detail header: the identity block, a row of call, directions and
 * share buttons, a notice line, tag chips and a follow button row. Identity reads the Business and
 * the discovery helpers openStatus, areaLine, canBookOnline and formatDistance to decide which
 * lines and badges appear. ActionRow works out each button's click handler and enabled flag from
 * the business's phone and route coordinates, then hands them to ActionButton. Spacing and shapes
 * come from the shared Space and Radius tokens, and nothing here keeps state beyond remembered
 * values.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.BadgeCheck
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Navigation
import com.composables.icons.lucide.Phone
import com.composables.icons.lucide.Share2
import xyz.garrira.javid.belvirio.core.location.rememberDirections
import xyz.garrira.javid.belvirio.core.utils.openPhoneDial
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.BusinessAvatar
import xyz.garrira.javid.belvirio.feature.discovery.OnlineBadge
import xyz.garrira.javid.belvirio.feature.discovery.OpenStatusText
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.areaLine
import xyz.garrira.javid.belvirio.feature.discovery.canBookOnline
import xyz.garrira.javid.belvirio.feature.discovery.formatDistance
import xyz.garrira.javid.belvirio.feature.discovery.openStatus

/**
 * Identity & short info block: avatar + name + category + distance/open-status
 * + address.
 */
@Composable
fun Identity(business: Business) {
    // Open status is derived once per business.
    val status = remember(business) { business.openStatus() }
    // Null when no distance is known; the distance text is then left out, and if status is also
    // null and online booking is off, the whole status row goes too.
    val distance = business.distanceKm

    Column(
        modifier = Modifier.padding(horizontal = Space.page, vertical = Space.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Larger avatar on the detail screen.
            BusinessAvatar(business, 72.dp)
            Spacer(Modifier.width(Space.lg))
            // weight(1f) gives the text column only the width left after the 72dp avatar and the
            // spacer, so a long title wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // Title row: name + inline verified glyph right after the title.
                Text(
                    text = buildAnnotatedString {
                        append(business.title)
                        if (business.isClaimed) {
                            // Non-breaking space keeps the glyph glued to the
                            // last word — clean wrap on long titles.
                            append("\u00A0")
                            // The id must match the key in the inlineContent map below, or the
                            // glyph is not drawn; "✓" is the alternate text for the placeholder.
                            appendInlineContent(VERIFIED_ID, "✓")
                        }
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    inlineContent = mapOf(
                        VERIFIED_ID to InlineTextContent(
                            placeholder = Placeholder(
                                width = 20.sp,
                                height = 20.sp,
                                placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
                            ),
                        ) {
                            // fillMaxWidth plus aspectRatio(1f) makes the icon a square that fills
                            // the 20sp-wide placeholder.
                            Icon(
                                imageVector = Lucide.BadgeCheck,
                                contentDescription = "تأیید شده",
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                            )
                        },
                    ),
                )
                Text(
                    text = business.categoryLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A blank area line is skipped, so no empty Text adds height under the category.
                val area = areaLine(business)
                if (area.isNotBlank()) {
                    Text(
                        text = area,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Status row: hidden entirely when there is no status, no distance
        // and no online booking.
        if (status != null || distance != null || business.canBookOnline) {
            // The spacer sits inside the condition, so a hidden status row leaves no gap either.
            Spacer(Modifier.height(Space.md))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Order is badge, then open status, then distance; gaps between items come from
                // spacedBy, not from the text.
                if (business.canBookOnline) {
                    OnlineBadge()
                }
                if (status != null) {
                    OpenStatusText(status)
                }
                if (distance != null) {
                    // The dot is added only when the status text comes before it. With status and
                    // distance both present the text reads "· " plus the formatted distance; with
                    // status null it is the formatted distance alone, even when the online badge
                    // is shown.
                    val sep = if (status != null) "· " else ""
                    Text(
                        text = "$sep${formatDistance(distance)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Action row — 3 equal-sized buttons with consistent height: call,
 * directions and share.
 */
@Composable
fun ActionRow(business: Business, onShare: () -> Unit) {
    // Returns a function that takes latitude, longitude and title; it is also a remember key
    // below, so the directions handler is rebuilt if it changes.
    val openDirections = rememberDirections()
    Row(
        modifier = Modifier.padding(start = Space.page, end = Space.page, bottom = Space.lg),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed on business so the click lambda keeps the same identity across recompositions. The
        // button is disabled for a blank phone, so openPhoneDial is never reached with one from
        // here.
        val onCallClick = remember(business) { { openPhoneDial(business.phone) } }
        ActionButton(
            icon = Lucide.Phone,
            label = "تماس",
            enabled = business.phone.isNotBlank(),
            modifier = Modifier.weight(1f),
            onClick = onCallClick,
        )
        // Capture lat/lon locally so smart-cast can prove non-null inside
        // the closure.
        val lat = business.routeLatitude
        val lon = business.routeLongitude
        // business is a key because the lambda reads its title; lat and lon are keys as well, so a
        // coordinate change rebuilds the handler.
        val onDirectionsClick = remember(lat, lon, openDirections, business) {
            {
                // This check is what lets lat and lon be used as non-null; while the button is
                // enabled both are already known to be non-null.
                if (lat != null && lon != null) {
                    openDirections(lat, lon, business.title)
                }
            }
        }
        ActionButton(
            icon = Lucide.Navigation,
            label = "مسیریابی",
            enabled = lat != null && lon != null,
            modifier = Modifier.weight(1f),
            onClick = onDirectionsClick,
        )
        // Share is always enabled, and onShare is passed through without being wrapped.
        ActionButton(
            icon = Lucide.Share2,
            label = "اشتراک",
            enabled = true,
            modifier = Modifier.weight(1f),
            onClick = onShare,
        )
    }
}

/**
 * Shared outlined button for the action row. The fixed 44dp height, single-line label and narrow
 * Space.sm side padding keep the three weight(1f) buttons the same size whatever their labels. The
 * icon has no content description because the label gives the button's text.
 */
@Composable
fun ActionButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(44.dp),
        shape = Radius.md,
        contentPadding = PaddingValues(horizontal = Space.sm),
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text = label, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/**
 * Subtle informational notice with a leading icon.
 */
@Composable
fun Notice(
    icon: ImageVector,
    text: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Only the icon takes the tint; the text keeps the default colour of its style. The default
    // tint is read from the theme where Notice is called.
    Row(
        modifier = Modifier.padding(horizontal = Space.page, vertical = Space.lg),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(Space.md))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Tag chip row — each tag on a rounded surfaceVariant background.
 */
@Composable
fun Tags(items: List<String>) {
    // FlowRow wraps chips onto new lines with Space.sm gaps on both axes; an empty list gives an
    // empty row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        items.forEach { tag ->
            Text(
                tag,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, Radius.sm)
                    .padding(horizontal = Space.md, vertical = 6.dp),
            )
        }
    }
}

/**
 * Passes following, busy and onToggle to FollowButton unchanged, sized to the full width with page
 * padding at the sides.
 */
@Composable
fun FollowRow(following: Boolean, busy: Boolean, onToggle: () -> Unit) {
    FollowButton(
        following = following,
        busy = busy,
        onToggle = onToggle,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.page),
    )
}
