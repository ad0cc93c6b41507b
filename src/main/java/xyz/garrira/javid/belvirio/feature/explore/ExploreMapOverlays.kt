/*
 * Draws the overlays for the explore map: category-styled business pins, cluster bubbles,
 * current-location and picked-area dots, an animated pick pin fixed at the map center, a floating
 * pill and a two-button control card. `pinStyle` turns a business's category string into a color
 * and icon pair, and `BusinessPin` uses that pair for both its collapsed and selected forms.
 * `canBookOnline` decides whether the collapsed pin is the larger, filled kind. No composable here
 * holds state of its own. Animations spring toward targets set by boolean inputs, and taps go back
 * to the caller through callbacks, so the caller owns `pickMode`, `locating` and selection.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Briefcase
import com.composables.icons.lucide.GraduationCap
import com.composables.icons.lucide.HeartPulse
import com.composables.icons.lucide.LocateFixed
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MapPinPen
import com.composables.icons.lucide.Scissors
import com.composables.icons.lucide.Stethoscope
import com.composables.icons.lucide.Store
import com.composables.icons.lucide.X
import com.composables.icons.lucide.Zap

import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.domain.model.business.BusinessCategory
import xyz.garrira.javid.belvirio.domain.model.business.BusinessCategoryGroup
import xyz.garrira.javid.belvirio.feature.discovery.ToothFilled
import xyz.garrira.javid.belvirio.feature.discovery.canBookOnline
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * Tail height shared by the business pins and `CenterPin`. It is added to pin heights and to the
 * chip's bottom padding so the icon and text sit above the tail.
 */
val PinTail = 6.dp
/**
 * Height of the `CenterPin` body. The outer box is this plus `PinTail` (54 + 6 = 60dp), and the
 * ground shadow sits in that bottom strip.
 */
val CenterPinTip = 54.dp

/** Pin color and icon for the business's category group. */
fun Business.pinStyle(): PinStyle =
    when (BusinessCategory.fromString(category).group) {
        // The category string goes through `BusinessCategory.fromString`, so only the resulting
        // group picks the style. The `when` has no `else`, so a new group fails to compile here
        // until it is given a style.
        BusinessCategoryGroup.MEDICAL -> PinStyle(Color(0xFF0D9488), Lucide.Stethoscope)
        BusinessCategoryGroup.DENTAL -> PinStyle(Color(0xFF2563EB), ToothFilled)
        BusinessCategoryGroup.HEALTH -> PinStyle(Color(0xFF16A34A), Lucide.HeartPulse)
        BusinessCategoryGroup.BEAUTY -> PinStyle(Color(0xFFDB2777), Lucide.Scissors)
        BusinessCategoryGroup.PROFESSIONAL -> PinStyle(Color(0xFFD97706), Lucide.Briefcase)
        BusinessCategoryGroup.EDUCATION -> PinStyle(Color(0xFF7C3AED), Lucide.GraduationCap)
        // TRADES and OTHER share the neutral slate color and store icon.
        BusinessCategoryGroup.TRADES,
        BusinessCategoryGroup.OTHER ->
            PinStyle(Color(0xFF475569), Lucide.Store)
    }

/** Category pin; expands to show the name when [selected]. */
@Composable
fun BusinessPin(business: Business, selected: Boolean) {
    // Computed once per recomposition and read by both the selected and collapsed branches.
    val style = business.pinStyle()
    val bookable = business.canBookOnline
    // Used as the chip background, as the fill of non-bookable pins and as the border of bookable
    // pins.
    val surface = MaterialTheme.colorScheme.surface

    // Springs to the selected state: the chip grows slightly and bounces in.
    val anim by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
            stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow,
        ),
    )

    // `anim` is read only in this branch. Selecting a pin springs the chip in from `anim`'s
    // current value, while deselecting swaps straight to the collapsed pin as `anim` returns to 0
    // unseen.
    if (selected) {
        // Expanded: icon badge + clipped name chip, scaled in by [anim].
        val chipShape = BubbleShape(22.dp, PinTail)
        // The scale runs from 0.85 at `anim` = 0 to 1.0 at `anim` = 1, and the bouncy spring can
        // briefly push it past 1.0. The bottom padding of 4 + 6 = 10dp keeps the row above the
        // tail.
        Row(
            modifier = Modifier
                .scale(0.85f + 0.15f * anim)
                .shadow(10.dp, chipShape, ambientColor = style.color, spotColor = style.color)
                .background(surface, chipShape)
                .padding(start = 4.dp, end = 14.dp, top = 4.dp, bottom = 4.dp + PinTail),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A 32dp category-colored circle with an 18dp white icon. Its description is null
            // because the title text follows it.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    // Round badge.
                    .background(style.color, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(style.icon, null, Modifier.size(18.dp), Color.White)
            }
            Spacer(Modifier.width(8.dp))
            // Capped at one line and 168dp with an ellipsis, so a long name cannot stretch the
            // chip without limit.
            Text(
                business.title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 168.dp),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The lightning mark appears only for online-bookable businesses, tinted with the
            // category color.
            if (bookable) {
                Spacer(Modifier.width(4.dp))
                Icon(Lucide.Zap, "نوبت آنلاین", Modifier.size(16.dp), style.color)
            }
        }
    } else {
        // Collapsed: teardrop pin with the category icon; online-bookable pins are
        // larger and filled with the category color.
        val pinWidth = if (bookable) 34f else 26f
        // The corner radius is half the width. Bookable pins are 34dp wide and 34 + 6 = 40dp tall,
        // the others 26 by 32dp.
        val shape = BubbleShape((pinWidth / 2).dp, PinTail)
        Box(
            modifier = Modifier
                .size((pinWidth).dp, PinTail + (pinWidth).dp)
                .shadow(
                    if (bookable) 5.dp else 2.dp,
                    shape,
                    ambientColor = style.color,
                    spotColor = style.color,
                )
                .background(if (bookable) style.color else surface, shape)
                .border(
                    width = if (bookable) 2.dp else 1.5.dp,
                    color = if (bookable) surface else style.color.copy(alpha = 0.7f),
                    shape = shape,
                ),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The icon's inset and size scale with the pin. For 34dp it has 7.48dp top padding and
            // is 19.04dp across, for 26dp it has 5.72dp and 14.56dp. The title serves as its
            // description because no text is shown.
            Icon(
                imageVector = style.icon,
                contentDescription = business.title,
                modifier = Modifier.padding(top = (pinWidth * 0.22f).dp).size((pinWidth * 0.56f).dp),
                tint = if (bookable) Color.White else style.color,
            )
        }
    }
}

/** Cluster marker showing how many businesses are grouped together. */
@Composable
fun ClusterBubble(count: Int) {
    val primary = MaterialTheme.colorScheme.primary
    // Counts 9 and below get 40dp, 10–49 get 46dp, 50 and above get 52dp. Zero or negative counts
    // fall into the first bucket.
    val size = when {
        count < 10 -> 40f
        count < 50 -> 46f
        else -> 52f
    }
    // The halo is 12dp wider than the bubble, leaving a 6dp ring on each side.
    Box(
        modifier = Modifier
            .size((size + 12).dp)
            // Soft halo ring
            .background(primary.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(size.dp)
                .shadow(6.dp, CircleShape, ambientColor = primary, spotColor = primary)
                .background(primary, CircleShape)
                .border(2.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The count is shown with Persian digits.
            Text(
                text = toPersianDigits(count),
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Current-location marker: a blue dot with a soft ring. */
@Composable
fun MyLocationDot() {
    // A fixed blue, independent of the theme.
    val blue = Color(0xFF2F80ED)
    Box(
        modifier = Modifier.size(30.dp).background(blue.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order gives two layers. The first background fills the full 16dp white circle,
        // then the 3dp padding shrinks the second background to a 10dp blue dot with a white rim.
        Box(
            modifier = Modifier
                .size(16.dp)
                .shadow(3.dp, CircleShape)
                .background(Color.White, CircleShape)
                .padding(3.dp)
                .background(blue, CircleShape),
        )
    }
}

/** Marker for the picked area (theme primary, with soft ring). */
@Composable
fun PickedAreaDot() {
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier.size(22.dp).background(primary.copy(alpha = 0.2f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A 10dp primary dot outlined in white inside a 22dp translucent halo.
        Box(
            modifier = Modifier
                .size(10.dp)
                .border(2.dp, Color.White, CircleShape)
                .background(primary, CircleShape),
        )
    }
}

/**
 * The centered pick pin + its ground shadow. While [lifted], the pin body is
 * translated [liftDp] up via its offset, so the outer bounds — and therefore the
 * anchor on the map — never move. The shadow narrows and fades as the pin lifts.
 */
@Composable
fun CenterPin(
    lifted: Boolean,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    // Lift springs between 0 and 12dp with no bounce, so the pin rises and settles without
    // overshoot.
    val liftDp by androidx.compose.animation.core.animateDpAsState(
        targetValue = if (lifted) 12.dp else 0.dp,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioNoBouncy,
            stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow,
        ),
    )
    // The outer size stays 44 by 60dp whatever the lift. Callers can anchor this box on the map
    // and it will not shift.
    Box(
        modifier = modifier.size(44.dp, CenterPinTip + PinTail),
        contentAlignment = Alignment.TopStart,
    ) {
        // Ground shadow — stays put while the pin body rises.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(width = 14.dp - liftDp / 3, height = 5.dp)
                .background(
                    Color.Black.copy(alpha = 0.28f - liftDp.value / 100f),
                    CircleShape,
                ),
        )
        // The body uses a 13dp tail instead of `PinTail`. Its 54dp height leaves the bottom 6dp of
        // the outer box for the shadow. The offset moves only where the body is drawn, not its
        // layout size.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                // Only the body translates; the outer bounds stay fixed.
                .offset(y = -liftDp)
                .size(44.dp, CenterPinTip)
                .shadow(8.dp, BubbleShape(22.dp, 13.dp))
                .background(primary, BubbleShape(22.dp, 13.dp))
                .border(2.dp, Color.White, BubbleShape(22.dp, 13.dp)),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The 15dp padding plus the 7dp radius puts this white dot's center 22dp down, which
            // matches the 22dp corner radius.
            Box(Modifier.padding(top = 15.dp).size(14.dp).background(Color.White, CircleShape))
        }
    }
}

/** Floating pill chip with an optional icon; clickable when [onClick] is set. */
@Composable
fun MapPill(text: String, icon: ImageVector?, onClick: (() -> Unit)?) {
    // The content is built once and handed to whichever `Surface` is chosen, so the clickable and
    // static pills lay out identically.
    val content: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(6.dp))
            }
            Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
    }
    // The clickable `Surface` overload is used only when a callback exists. Without one, the pill
    // is a plain, non-interactive surface.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 6.dp,
            content = content,
        )
    } else {
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surface, shadowElevation = 6.dp, content = content)
    }
}

/** Two-button overlay card: pick/clear (map-pin-pen) and current location (locate-fixed). */
@Composable
fun MapControls(
    pickMode: Boolean,
    locating: Boolean,
    onTogglePickMode: () -> Unit,
    onLocate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.width(48.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both colors animate when `pickMode` flips: the background moves between primary and
            // transparent, the icon tint between onPrimary and onSurface.
            val btnBg by androidx.compose.animation.animateColorAsState(
                targetValue = if (pickMode) MaterialTheme.colorScheme.primary else Color.Transparent,
            )
            val btnFg by androidx.compose.animation.animateColorAsState(
                targetValue = if (pickMode) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            )
            // In pick mode the icon switches to X. `onTogglePickMode` must flip `pickMode` in the
            // caller for the icon and colors to change.
            ControlButton(onClick = onTogglePickMode, background = btnBg) {
                Icon(
                    imageVector = if (pickMode) Lucide.X else Lucide.MapPinPen,
                    contentDescription = if (pickMode) "لغو انتخاب روی نقشه" else "انتخاب محل روی نقشه",
                    modifier = Modifier.size(22.dp),
                    tint = btnFg,
                )
            }
            // A 1dp divider, inset 10dp on each side, between the two buttons.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            ControlButton(onClick = onLocate) {
                // While `locating` is true, a 20dp spinner takes the place of the location icon.
                if (locating) {
                    androidx.compose.material3.CircularProgressIndicator(
                        Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(Lucide.LocateFixed, "موقعیت من", Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/**
 * Fills the card's 48dp width at 48dp height, so each button in `MapControls` is a 48dp square.
 * The transparent default lets the card surface show through.
 */
@Composable
fun ControlButton(
    onClick: () -> Unit,
    background: Color = Color.Transparent,
    content: @Composable () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        color = background,
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}
