/*
 * Renders an about screen: a fixed top bar with a back button, then a scrolling body with the
 * brand mark, app name, version and description, followed by one tappable row per entry in
 * socialChannels. AboutUsScreen maps each config entry into a private Channel, picking its icon
 * through channelIcon and building its tile Color, and ChannelRow draws each Channel and passes
 * its url to openUrl on tap. The only state is the remembered scroll position. The caller supplies
 * just the back callback.
 */
package xyz.garrira.javid.belvirio.feature.aboutUs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.ic_social_bale
import belvirio.composeapp.generated.resources.ic_social_eitaa
import belvirio.composeapp.generated.resources.ic_social_instagram
import belvirio.composeapp.generated.resources.ic_social_rubika
import belvirio.composeapp.generated.resources.ic_social_telegram
import belvirio.composeapp.generated.resources.ic_social_website
import belvirio.composeapp.generated.resources.main_icon
import xyz.garrira.javid.belvirio.core.config.socialChannels
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.core.utils.openUrl
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.backIcon
import xyz.garrira.javid.belvirio.feature.discovery.chevronIcon
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * Holds what one row needs with the icon painter and tile colour already resolved, so ChannelRow
 * does no lookups of its own.
 */
private data class Channel(
    val name: String,
    val handle: String,
    val url: String,
    val icon: Painter,
    val tile: Color,
)

/** Maps a social channel id to its bundled icon; unknown ids fall back to the website icon. */
private fun channelIcon(id: String): DrawableResource = when (id) {
    "telegram" -> Res.drawable.ic_social_telegram
    "rubika" -> Res.drawable.ic_social_rubika
    "bale" -> Res.drawable.ic_social_bale
    "instagram" -> Res.drawable.ic_social_instagram
    "eitaa" -> Res.drawable.ic_social_eitaa
    else -> Res.drawable.ic_social_website
}

/**
 * Lays out the whole screen. onNavigateBack is called only from the top bar's back button.
 */
@Composable
fun AboutUsScreen(onNavigateBack: () -> Unit) {
    // painterResource is composable, so this mapping runs inside composition and is rebuilt on
    // each recomposition. Row order follows socialChannels. For example, id "telegram" gets
    // ic_social_telegram, and an unlisted id such as "blog" gets ic_social_website.
    val channels = socialChannels.map { spec ->
        Channel(
            spec.name,
            spec.handle,
            spec.url,
            painterResource(channelIcon(spec.id)),
            Color(spec.tile),
        )
    }

    // The status-bar inset is applied here, so the top bar sits below the status bar. The
    // navigation-bar inset is added instead as a trailing spacer inside the scroll content, so the
    // last row can scroll clear of it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // Kept outside the scrolling column, so the title and back button stay visible while the
        // list scrolls.
        Row(
            modifier = Modifier
                .height(56.dp)
                .padding(horizontal = Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onNavigateBack) { Icon(backIcon, "بازگشت") }
            Text(
                text = "درباره ما",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        Hairline()

        // weight(1f) bounds this column to the height left under the bar and hairline, which gives
        // verticalScroll a finite viewport.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Hero: brand mark, name, version, description.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Space.xl, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null contentDescription marks the logo as decorative. The app name text below
                // carries the meaning.
                Image(
                    painter = painterResource(Res.drawable.main_icon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                )
                Spacer(Modifier.height(Space.lg))
                Text(
                    text = "نوبت‌یار",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Joins a fixed label with AppInfo.versionName after it passes through
                // toPersianDigits.
                Text(
                    text = "نسخه " + toPersianDigits(AppInfo.versionName),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(Space.lg))
                Text(
                    text = "نزدیک‌ترین پزشک، سالن و مشاور را پیدا کنید، بیمه‌های پذیرفته‌شده را ببینید و بدون تماس نوبت بگیرید.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }

            // An 8dp full-width band in surfaceVariant separates the hero block from the channel
            // list.
            Box(Modifier.fillMaxWidth().height(8.dp).background(MaterialTheme.colorScheme.surfaceVariant))

            Text(
                text = "ما را دنبال کنید",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = Space.page, top = Space.lg, bottom = Space.sm),
            )
            // Dividers are drawn only between rows. With three channels, rows 0 and 1 get a
            // hairline and row 2 does not. An empty list draws only the heading. The 64dp start
            // padding makes each divider begin past the icon tile.
            channels.forEachIndexed { index, channel ->
                ChannelRow(channel)
                if (index != channels.lastIndex) {
                    Hairline(Modifier.padding(start = 64.dp))
                }
            }

            Spacer(Modifier.height(Space.xl))
            // This spacer has no size of its own. Its height comes entirely from the
            // navigation-bar inset padding.
            Spacer(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars),
            )
        }
    }
}

/**
 * Draws one channel as a full-width 60dp clickable row. A tap anywhere on the row calls openUrl
 * with the channel's url. The transparent Surface colour leaves the screen background showing
 * while keeping the Surface's click handling.
 */
@Composable
private fun ChannelRow(channel: Channel) {
    Surface(
        onClick = { openUrl(channel.url) },
        color = androidx.compose.ui.graphics.Color.Transparent,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .height(60.dp)
                .padding(horizontal = Space.page),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 32dp tile clipped to Radius.sm and filled with the channel's colour, with the 18dp
            // icon centred on it.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(Radius.sm)
                    .background(channel.tile),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = channel.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(18.dp)
                )
            }
            Spacer(Modifier.width(Space.lg))
            // weight(1f) gives the text column all the width between the tile and the chevron,
            // which pushes the chevron to the end edge.
            Column(Modifier.weight(1f)) {
                Text(channel.name, style = MaterialTheme.typography.bodyLarge)
                // Left-to-right isolate keeps the handle readable inside right-to-left text.
                Text(
                    "\u2066${channel.handle}\u2069",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A decorative chevron with no description. The whole row is already the click target.
            Icon(
                imageVector = chevronIcon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .size(20.dp),
            )
        }
    }
}
