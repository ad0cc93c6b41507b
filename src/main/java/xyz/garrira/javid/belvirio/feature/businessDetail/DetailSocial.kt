/*
 * Renders a business's social links as a horizontal row of animated brand tiles, each opening that
 * network's link when tapped. SocialNetworks fixes which networks exist, their order, look and how
 * a stored value becomes a URL and a display string. SocialLinksSection picks the entries present
 * in the business's link map and hands each to SocialTile with its position. SocialTile uses that
 * position both to stagger its spring-in reveal and to offset a looping light sweep, and skips
 * both when reduced motion is set.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.painterResource

import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.ic_brand_bale
import belvirio.composeapp.generated.resources.ic_brand_eitaa
import belvirio.composeapp.generated.resources.ic_brand_instagram
import belvirio.composeapp.generated.resources.ic_brand_rubika
import belvirio.composeapp.generated.resources.ic_brand_telegram
import belvirio.composeapp.generated.resources.ic_brand_website
import belvirio.composeapp.generated.resources.ic_brand_whatsapp

import xyz.garrira.javid.belvirio.core.utils.openUrl
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.booking.pressScale
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

// ── Social media ────────────────────────────────────────────────────────────
//
// Social-network handles and URLs of a business, shown as a row of brand tiles.

private val InstagramGradient = Brush.linearGradient(
    listOf(
        Color(0xFFFEDA75),
        Color(0xFFFA7E1E),
        Color(0xFFD62976),
        Color(0xFF962FBF),
        Color(0xFF4F5BD5),
    )
)

/**
 * Order here is display order; kind is the key looked up in the business's link map, url turns the
 * stored value into the link opened on tap, and show, where given, formats the value under the
 * label.
 */
private val SocialNetworks = listOf(
    SocialNetwork(
        "instagram", "اینستاگرام", Res.drawable.ic_brand_instagram,
        tile = InstagramGradient, iconPadding = 15.dp,
        url = { "https://instagram.com/$it" },
    ),
    SocialNetwork(
        "telegram", "تلگرام", Res.drawable.ic_brand_telegram,
        tile = Brush.linearGradient(listOf(Color(0xFF37AEE2), Color(0xFF1E96C8))),
        iconPadding = 14.dp,
        url = { "https://t.me/$it" },
    ),
    SocialNetwork(
        "whatsapp", "واتساپ", Res.drawable.ic_brand_whatsapp,
        tile = SolidColor(Color(0xFF25D366)),
        iconPadding = 14.dp, tint = Color.White,
        url = { "https://wa.me/98${it.removePrefix("0")}" },
        // Show the number in Persian digits.
        show = { it.toPersianDigits() },
    ),
    SocialNetwork(
        "eitaa", "ایتا", Res.drawable.ic_brand_eitaa,
        tile = SolidColor(Color(0xFFF47435)),
        iconPadding = 0.dp,
        url = { "https://eitaa.com/$it" },
    ),
    SocialNetwork(
        "bale", "بله", Res.drawable.ic_brand_bale,
        tile = SolidColor(Color(0xFF00B894)),
        iconPadding = 0.dp,
        url = { "https://ble.ir/$it" },
    ),
    SocialNetwork(
        "rubika", "روبیکا", Res.drawable.ic_brand_rubika,
        tile = SolidColor(Color.White),
        iconPadding = 4.dp,
        url = { "https://rubika.ir/$it" },
    ),
    SocialNetwork(
        "website", "وب\u200cسایت", Res.drawable.ic_brand_website,
        tile = Brush.linearGradient(listOf(Color(0xFFA855F7), Color(0xFF6D28D9))),
        iconPadding = 14.dp,
        url = { if (it.startsWith("http")) it else "https://$it" },
        // Bare host for display.
        show = { it.removePrefix("https://").removePrefix("http://").removePrefix("www.").trimEnd('/') },
    ),
)

/**
 * Emits nothing when none of the known networks has a value.
 */
@Composable
fun SocialLinksSection(links: Map<String, String>, businessTitle: String, index: Int) {
    // Walks SocialNetworks rather than the map, so rows follow the list order; kinds missing from
    // the list are ignored, and missing or blank values are dropped.
    val rows = SocialNetworks.mapNotNull { net -> links[net.kind]?.takeIf(String::isNotBlank)?.let { net to it } }
    if (rows.isEmpty()) return
    // The title and the fixed phrase are joined with a zero-width non-joiner, as in the website
    // label.
    GroupCard("$businessTitle در شبکه\u200cهای اجتماعی", index, content = {
        LazyRow(
            modifier = Modifier.padding(bottom = 4.dp),
            contentPadding = bleedPadding,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each kind appears once in SocialNetworks, so the keys are unique; the row index
            // becomes the tile's order for staggering.
            itemsIndexed(rows, key = { _, p -> p.first.kind }) { i, (net, value) ->
                SocialTile(net, value, i)
            }
        }
    })
}

/**
 * Animates in after a delay set by order, loops a diagonal sheen over the tile, and opens
 * net.url(value) on tap.
 */
@Composable
internal fun SocialTile(net: SocialNetwork, value: String, order: Int) {
    val reducedMotion = LocalReducedMotion.current
    // Starts fully revealed under reduced motion, so the tile appears at rest with no animation;
    // the value is remembered once, so later changes to the setting do not reset it.
    val reveal = remember { Animatable(if (reducedMotion) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (reducedMotion) return@LaunchedEffect
        // Stagger of 70 ms per position: the fourth tile (order 3) waits 210 ms.
        delay(order * 70L)
        // A damping ratio below 1 overshoots, so reveal briefly goes past 1 before settling.
        reveal.animateTo(1f, spring(dampingRatio = 0.48f, stiffness = 400f))
    }
    // Brand tiles show a slow light sweep.
    val transition = rememberInfiniteTransition("social-$order")
    val sheen by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(5_200, easing = LinearEasing)), "sheen-$order",
    )
    // Sweep position, staggered per tile and running a little past both edges.
    val sheenX = ((sheen + order * 0.12f) % 1f) * 1.9f - 0.45f
    // The same source feeds both pressScale and clickable, so presses from the click handler reach
    // pressScale; indication = null means no ripple is drawn.
    val interaction = remember { MutableInteractionSource() }
    val tileShape = RoundedCornerShape(18.dp)
    Column(
        Modifier
            .width(76.dp)
            .graphicsLayer {
                // reveal is read inside the layer block, so animation frames update the layer
                // without recomposing. keep is 1 at the start and 0 at rest: the tile begins at
                // 55% scale, rotated -14° and 24 px lower.
                val keep = 1f - reveal.value
                // Needed because the spring overshoot pushes reveal above 1; the scale and the
                // keep-based terms are not clamped and briefly pass their resting values.
                alpha = reveal.value.coerceIn(0f, 1f)
                scaleX = 0.55f + 0.45f * reveal.value
                scaleY = 0.55f + 0.45f * reveal.value
                rotationZ = -14f * keep
                translationY = 24f * keep
            }
            .pressScale(interaction, pressedScale = 0.9f)
            .clickable(interactionSource = interaction, indication = null) { openUrl(net.url(value)) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shadow comes before clip so it falls outside the rounded shape; background and sheen
        // come after, so both stay inside it.
        Box(
            Modifier
                .size(60.dp)
                .shadow(6.dp, tileShape, ambientColor = Color.Black.copy(0.2f), spotColor = Color.Black.copy(0.2f))
                .clip(tileShape)
                .background(net.tile)
                // The sheen is drawn by the tile's own draw modifier, clipped to the tile.
                .drawWithContent {
                    // Drawn after the content, so the sheen passes over the icon too.
                    drawContent()
                    if (reducedMotion) return@drawWithContent
                    // Band is 35% of the width on each side of the centre, a 21 dp half-band on
                    // the 60 dp tile; the gradient runs diagonally from top-left to bottom-right
                    // of that span, brightest at cx.
                    val band = size.width * 0.35f
                    val cx = size.width * sheenX
                    drawRect(
                        Brush.linearGradient(
                            listOf(Color.Transparent, Color.White.copy(alpha = 0.28f), Color.Transparent),
                            start = Offset(cx - band, 0f),
                            end = Offset(cx + band, size.height),
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // A null tint becomes Color.Unspecified, which leaves the icon's own colours; the
            // label doubles as its accessibility description.
            Icon(
                painter = painterResource(net.icon),
                contentDescription = net.label,
                modifier = Modifier.fillMaxSize().padding(net.iconPadding),
                tint = net.tint ?: Color.Unspecified,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(net.label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1)
        // U+2066 and U+2069 wrap the value in a left-to-right isolate, so handles, numbers and
        // hosts keep their order in right-to-left text.
        Text(
            "\u2066${net.show(value)}\u2069",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
