/*
 * Holds shared pieces of the discovery lists: text helpers, rounded business avatars, list rows
 * and cards, chips, section titles, empty states, open-status text, badges and the owner-app guide
 * sheet. areaLine and formatDistance build the text lines that BusinessRow shows, while bookingUrl
 * and slotDate build booking links and route dates. slotDate always reads the day in the
 * Asia/Tehran zone, whatever the device zone, so a time late in the UTC evening can already be the
 * next day. Relative logo paths get the same base-URL prefix that mediaUrl uses, and distances are
 * shown in Persian digits.
 */
package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.composables.icons.lucide.ArrowRight
import com.composables.icons.lucide.BadgeCheck
import com.composables.icons.lucide.Bookmark
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Zap
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import xyz.garrira.javid.belvirio.core.ui.icons.filled
import xyz.garrira.javid.belvirio.core.utils.AppConfig
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.ui.theme.SuccessColor
import xyz.garrira.javid.belvirio.ui.theme.WarningColor
import kotlin.math.roundToInt
import kotlin.time.Instant

/** The "go forward" chevron; this app is right-to-left, so it points left. */
val chevronIcon: ImageVector get() = Lucide.ChevronLeft

/** The back arrow; in a right-to-left layout it points right. */
val backIcon: ImageVector get() = Lucide.ArrowRight

/** The user's own insurance slug, provided for the whole nav tree (null = none chosen). */
val LocalMyInsuranceSlug: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

/** A full-width hairline divider; it keeps its height even when drawn transparent. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // The thickness is fixed at 1 dp and the colour is the theme's outlineVariant.
    HorizontalDivider(modifier, thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/** "بلوار…، شهر": the neighbourhood and city of the business, blank when neither is known. */
fun areaLine(business: Business): String =
    listOf(business.neighborhood, business.city).filter { it.isNotBlank() }.joinToString("، ")

/** A distance in Persian digits: metres below one kilometre, else kilometres with one decimal. */
fun formatDistance(km: Double): String =
    if (km < 1.0) "${toPersianDigits((km * 1000).roundToInt())} متر"
    else "${(((km * 10).roundToInt()) / 10.0).toString().removeSuffix(".0").toPersianDigits()} کیلومتر"

/** The public booking page of the business, or null when it has no unique code. */
fun bookingUrl(business: Business): String? =
    business.uniqueCode?.takeIf { it.isNotBlank() }?.let { "${AppConfig.bookingBaseUrl}/$it" }

/** The Tehran calendar day (yyyy-MM-dd) of an epoch-millisecond time, as the booking route takes it. */
fun slotDate(epochMillis: Long): String =
    Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.of("Asia/Tehran")).date.toString()

/** The business logo, or its category icon when it has none, in a rounded tile of [size]. */
@Composable
fun BusinessAvatar(business: Business, size: Dp) {
    // Corners are a quarter of the size: 52 dp gives 13 dp corners, and 44 dp gives 11 dp.
    val shape = RoundedCornerShape(size / 4)
    Box(
        Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // A blank logo falls back to the category icon, drawn at half the tile size on the grey
        // tile.
        if (business.logo.isNotBlank()) {
            // This follows the same rule as mediaUrl: a path not starting with http is prefixed
            // with AppConfig.baseUrl.
            AsyncImage(
                model = business.logo.let { if (it.startsWith("http")) it else AppConfig.baseUrl + it },
                contentDescription = business.title,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                business.categoryIcon(),
                contentDescription = null,
                modifier = Modifier.size(size / 2),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** One business in a list: avatar, title, category and area, open status, saved toggle. */
@Composable
fun BusinessRow(
    business: Business,
    saved: Boolean,
    active: Boolean,
    onToggleSaved: () -> Unit,
    onOpen: () -> Unit,
) {
    // The active row gets an 8% primary tint. Padding is set on the start, top and bottom only, so
    // the save button sits at the end edge.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (active) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onOpen)
            .padding(start = Space.page, top = Space.md, bottom = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BusinessAvatar(business, 52.dp)
        Spacer(Modifier.width(Space.lg))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a short title take only its own width so the badge
                // sits right after it. A long title is capped and ellipsised, leaving room for the
                // badge.
                Text(
                    business.title,
                    Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge shows only when the business is claimed and has booking switched on.
                if (business.canBookOnline) {
                    Spacer(Modifier.width(Space.sm))
                    Box(Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.primary)) {
                        ComposableSingletonsDiscoveryUiKt.bookBadgeLabel()
                    }
                }
            }
            // Category and area are joined with a dot, skipping blank parts; when both are blank
            // the line is left out.
            val line = listOf(business.categoryLabel, areaLine(business)).filter { it.isNotBlank() }.joinToString(" · ")
            if (line.isNotBlank()) {
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both parts are optional, so a business with no status and no distance leaves
                // this row empty.
                business.openStatus()?.let { OpenStatusText(it) }
                // Two leading spaces set the distance off from the status. formatDistance turns
                // 0.4567 km into 457 metres and 2.345 km into 2.3 km. 3.0 km shows as 3 because
                // ".0" is removed, and 0.9996 km stays in metres as 1000.
                business.distanceKm?.let {
                    Text(
                        "  ${formatDistance(it)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // When saved, the bookmark is filled with a primary tint, and the description names the
        // action a tap takes.
        IconButton(onClick = onToggleSaved) {
            Icon(
                if (saved) Lucide.Bookmark.filled() else Lucide.Bookmark,
                contentDescription = if (saved) "حذف از ذخیره‌ها" else "ذخیره",
                tint = if (saved) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A card for one online-bookable business, for a horizontal strip. */
@Composable
fun BookableCard(business: Business, onOpen: () -> Unit) {
    // A fixed 220 dp width gives every card in a strip the same size, and the title takes one
    // line, ellipsised.
    Surface(
        onClick = onOpen,
        modifier = Modifier.width(220.dp),
        shape = Radius.md,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            BusinessAvatar(business, 44.dp)
            Spacer(Modifier.width(Space.sm))
            Column(Modifier.weight(1f)) {
                Text(business.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    business.categoryLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // Unlike BusinessRow, this badge is drawn without checking canBookOnline.
            Box(Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.primary)) {
                ComposableSingletonsDiscoveryUiKt.bookBadgeLabel()
            }
        }
    }
}

/** A pill chip with an optional leading [icon] and [trailing] icon. */
@Composable
fun FilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    trailing: ImageVector? = null,
) {
    // One colour serves the label and both icons, so all three change together with selected.
    val content = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.md, vertical = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
    ) {
        // The icons are decorative: their description is null, so only the label is read aloud.
        icon?.let { Icon(it, contentDescription = null, Modifier.size(16.dp), tint = content) }
        Text(label, style = MaterialTheme.typography.labelLarge, color = content)
        trailing?.let { Icon(it, contentDescription = null, Modifier.size(16.dp), tint = content) }
    }
}

/** A section title with an optional count text and an optional trailing action. */
@Composable
fun SectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    trailingText: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        trailingText?.let {
            Spacer(Modifier.width(Space.sm))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The weighted spacer takes the free width, pushing the action to the end edge whatever
        // the title length.
        Spacer(Modifier.weight(1f))
        action?.invoke()
    }
}

/** A centred empty or error state; the button shows only when [action] is not null. */
@Composable
fun StateMessage(
    icon: ImageVector,
    title: String,
    body: String,
    action: String? = null,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = Space.xl, vertical = Space.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(Space.md))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // A blank body is skipped together with its spacer.
        if (body.isNotBlank()) {
            Spacer(Modifier.height(Space.xs))
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // The button and its spacer appear only when action text is given; onAction defaults to
        // doing nothing.
        if (action != null) {
            Spacer(Modifier.height(Space.lg))
            OutlinedButton(onClick = onAction) { Text(action) }
        }
    }
}

/** "باز است · تا ۲۰:۰۰", coloured by the tone. */
@Composable
fun OpenStatusText(status: OpenStatus) {
    // Each tone maps to a colour, and the when is exhaustive without an else, so a new tone must
    // get a colour here before this compiles.
    val color = when (status.tone) {
        OpenTone.OPEN -> SuccessColor
        OpenTone.CLOSING_SOON -> WarningColor
        OpenTone.CLOSED -> MaterialTheme.colorScheme.error
    }
    // Headline and detail are joined with a dot, skipping a blank one.
    Text(
        listOf(status.headline, status.detail).filter { it.isNotBlank() }.joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = color,
    )
}

/** The verified badge. */
@Composable
fun VerifiedMark(size: Dp) {
    Icon(Lucide.BadgeCheck, contentDescription = "تأیید شده", Modifier.size(size), tint = MaterialTheme.colorScheme.primary)
}

/** The "online booking" badge. */
@Composable
fun OnlineBadge() {
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
            .padding(horizontal = Space.sm, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lucide.Zap, contentDescription = null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(2.dp))
        Text("نوبت آنلاین", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
    }
}

/** One step of the owner-app guide: an icon and its text. */
@Composable
fun OwnerGuideStep(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(Space.md))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The invite card for business owners in the results list. */
@Composable
fun OwnerInviteRow(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole card is the click target.
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = Radius.md, color = MaterialTheme.colorScheme.surfaceVariant) {
        ComposableSingletonsDiscoveryUiKt.ownerInviteContent()
    }
}

/** How to get the owner app, as three steps; the button hides the sheet, then dismisses it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerAppGuideSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded opens the sheet at full height, with no half-open stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        ComposableSingletonsDiscoveryUiKt.ownerGuideSteps()
        // hideSheet runs first in a coroutine, and onDismiss is called only after it returns. The
        // scope is tied to this composable, so it is cancelled if the sheet leaves composition
        // first.
        Button(
            onClick = { scope.launch { hideSheet(sheet); onDismiss() } },
            modifier = Modifier.fillMaxWidth().padding(Space.lg),
            content = ComposableSingletonsDiscoveryUiKt.gotItLabel,
        )
    }
}
