/*
 * Builds the top of the business detail screen: a hero with the business identity, a floating
 * stats card, and a bar pinned under the status bar. The hero and the pinned bar share one
 * HeroCollapse. The hero reads its progress to fade out and writes its own on-screen position into
 * it after every layout. The pinned bar reads the same progress to decide when to show the
 * business title. The stats card stands apart and takes the review summary and follower count
 * directly.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Bookmark
import com.composables.icons.lucide.BookmarkCheck
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageSquare
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Star
import com.composables.icons.lucide.Users
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewSummaryDto
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** Height of the pinned bar under the status bar (the [TopBar] row). */
val pinnedBarHeight = 56.dp

/**
 * The hero: the identity block under the pinned bar. It fades as [collapse] progresses and reports
 * where its title sits, for the pinned bar's title.
 */
@Composable
fun DetailHero(business: Business, summary: ReviewSummaryDto?, collapse: HeroCollapse, modifier: Modifier) {
    // Top padding is the status bar inset plus pinnedBarHeight, so the identity block starts below
    // the pinned bar. Alpha is 1 minus progress: at progress 0.25 the hero draws at 75% opacity,
    // and at 1 it is invisible while still taking its space.
    Column(
        modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = pinnedBarHeight, bottom = Space.xl)
            .graphicsLayer { alpha = 1f - collapse.progress }
            .onGloballyPositioned {
                // This runs after each layout pass. positionInRoot gives the top-left of the whole
                // column, padding included, in root coordinates.
                val pos = it.positionInRoot()
                collapse.heroTitleStart = pos.x
                // The vertical centre is the top plus half the height, so a column placed at y = 0
                // with a height of 300 px stores 150.
                collapse.heroTitleCenterY = pos.y + it.size.height / 2f
            },
    ) {
        Identity(business)
    }
}

/** The floating stats card: rating, number of reviews and followers. */
@Composable
fun StatsRow(business: Business, summary: ReviewSummaryDto?, followersCount: Int) {
    // The rating stat is added only when there is at least one review, so the card shows two stats
    // for an unreviewed business and three otherwise. A null summary counts as zero reviews.
    val stats = listOfNotNull(
        summary?.takeIf { it.count > 0 }?.let { Stat(Lucide.Star, formatRatingAverage(it.avg), "امتیاز") },
        Stat(Lucide.MessageSquare, (summary?.count ?: 0).toPersianDigits(), "نظر"),
        Stat(Lucide.Users, followersCount.toPersianDigits(), "دنبال‌کننده"),
    )
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.page).padding(bottom = Space.xl),
        shape = Radius.md,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
    ) {
        Row(Modifier.padding(vertical = Space.md), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each stat column gets weight 1, so the two or three columns split the card width
            // equally.
            stats.forEach { stat ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(stat.icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(stat.value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        stat.label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** The bar pinned on top: back, the title once the hero has scrolled away, share and save. */
@Composable
fun PinnedDetailBar(
    business: Business,
    collapse: HeroCollapse,
    isSaved: Boolean,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onToggleSave: () -> Unit,
) {
    // The title appears only at full collapse; any progress below 1, such as 0.99, leaves the bar
    // without a title.
    val collapsed = collapse.progress >= 1f
    TopBar(if (collapsed) business.title else null, collapsed, onBack) {
        IconButton(onClick = onShare) { Icon(Lucide.Share2, "اشتراک") }
        // The icon and its spoken description both follow isSaved, so the description names the
        // action a tap will take: removing or saving.
        IconButton(onClick = onToggleSave) {
            Icon(
                if (isSaved) Lucide.BookmarkCheck else Lucide.Bookmark,
                if (isSaved) "حذف از ذخیره‌ها" else "ذخیره",
            )
        }
    }
}
