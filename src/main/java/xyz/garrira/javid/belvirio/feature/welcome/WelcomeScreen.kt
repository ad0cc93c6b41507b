/*
 * Builds the first-run welcome flow: a fixed list of five pages, and a pager over them with a skip
 * button above, page dots and a next button below, and a tappable city list on the last page. One
 * remembered pager state and one coroutine scope are shared by every control, and each button, dot
 * and city row launches its work on that scope. The city list starts with only the all-of-Iran row
 * and is filled once with each province's first city. The picture composables at the end draw each
 * page's art in a shared tinted disc, and only the welcome picture reacts to its page having
 * settled.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CalendarCheck
import com.composables.icons.lucide.CirclePlay
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MapPin
import com.composables.icons.lucide.ShieldPlus
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.location.IranCities
import xyz.garrira.javid.belvirio.core.prefs.ALL_IRAN
import xyz.garrira.javid.belvirio.core.ui.components.NoobatyarMark
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Space

/** The five first-run pages; the last one ends in the city choice. */
internal val Pages = listOf(
    Page(
        "به نوبت\u200cیار خوش آمدید",
        "نوبت پزشک، دندان\u200cپزشک، آرایشگاه و مراکز دیگر را آنلاین بگیرید.",
        WelcomeScreenComposableSingletons.welcomePicture,
    ),
    Page("مراکز اطراف روی نقشه", "روی نقشه جستجو کنید و نزدیک\u200cترین مرکز را پیدا کنید.", WelcomeScreenComposableSingletons.mapPicture),
    Page("نوبت آنلاین، بی\u200cتماس", "زمان\u200cهای خالی را ببینید و همان\u200cجا رزرو کنید.", WelcomeScreenComposableSingletons.bookingPicture),
    Page("با بیمه خودتان", "مراکزی را ببینید که بیمه شما را می\u200cپذیرند.", WelcomeScreenComposableSingletons.insurancePicture),
    Page(
        "تازه\u200cهای شهرتان",
        "استوری مراکز شهرتان را ببینید. برای شروع، شهرتان را انتخاب کنید.",
        WelcomeScreenComposableSingletons.storyPicture,
    ),
)

/**
 * First-run pager: next / skip move through [Pages], the dots jump to a page, and picking a city on
 * the last page stores it as the chosen city, then calls [onGotIt].
 */
@Composable
fun WelcomeScreen(onGotIt: () -> Unit) {
    // The page count comes from Pages.size through the lambda, so a page added to Pages also
    // extends the pager, the dots and every lastIndex check.
    val pager = rememberPagerState { Pages.size }
    // The scope belongs to this composition, so scrolls and the city choice started from clicks
    // are cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // (code, name): all of Iran first, then each province's centre (its first city).
    var cities by remember { mutableStateOf(listOf(ALL_IRAN to "همه ایران")) }
    // Keyed on Unit, this runs once per entry into composition, and until it finishes the list
    // shows only the all-of-Iran row. mapNotNull drops any province whose city list is empty,
    // because firstOrNull returns null for it.
    LaunchedEffect(Unit) {
        // The codes become LazyColumn keys below, and Compose throws on duplicate keys. City ids
        // must therefore be unique and must differ from ALL_IRAN, which IranCitiesTest checks.
        cities = listOf(ALL_IRAN to "همه ایران") + IranCities.provinces().mapNotNull { p -> p.cities.firstOrNull()?.let { it.id to it.name } }
    }
    // Settled, not current: the buttons leave only once the pager rests on the last page, so their focus
    // never passes to the half-scrolled city list, whose bring-into-view would pull the pager back.
    val last = pager.settledPage == Pages.lastIndex
    // The Column stacks, from top to bottom: a fixed-height top bar, the pager taking the leftover
    // height, the dot row and the next button.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding(),
    ) {
        // The bar keeps its 48dp height when skip disappears, so the pager below does not jump up
        // on the last page. The weighted Spacer pushes skip to the far end.
        Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = Space.sm), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            if (!last) {
                // The click only launches the scroll on the shared scope and returns at once,
                // while the page animates on.
                TextButton(onClick = { scope.launch { scrollToLastPage(pager) } }, content = WelcomeScreenComposableSingletons.skipLabel)
            }
        }
        // weight(1f) hands the pager all the height left after the bar, the dots and the button.
        HorizontalPager(pager, Modifier.weight(1f)) { i ->
            val page = Pages[i]
            Column(
                Modifier.fillMaxSize().padding(horizontal = Space.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(Space.lg))
                // The picture receives true only while the pager rests on page i, not while it
                // passes through during a swipe.
                page.picture(pager.settledPage == i)
                Spacer(Modifier.height(Space.xl))
                Text(page.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(Space.sm))
                Text(
                    page.body,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Only the last page carries the city list. weight(1f) gives the list the page's
                // remaining height so it scrolls inside the page.
                if (i == Pages.lastIndex) {
                    Spacer(Modifier.height(Space.lg))
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        // Each row is keyed by its city code. A tap passes the (code, name) pair
                        // and onGotIt to selectCityAndFinish, launched on the shared scope.
                        items(cities, key = { it.first }) { picked ->
                            Text(
                                picked.second,
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { scope.launch { selectCityAndFinish(picked, onGotIt) } }
                                    .padding(vertical = Space.md),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Hairline()
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(Space.lg),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The dots follow currentPage, not settledPage, so the highlight moves during a swipe.
            // The current dot is 10dp against 8dp for the others, and tapping any dot launches a
            // scroll to its index.
            Pages.indices.forEach { i ->
                Box(
                    Modifier
                        .padding(4.dp)
                        .size(if (i == pager.currentPage) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(
                            if (i == pager.currentPage) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                        )
                        .clickable { scope.launch { scrollToIndex(pager, i) } },
                )
            }
        }
        // The next button hides together with skip once the last page has settled, which leaves a
        // city tap as the only way forward there.
        if (!last) {
            Button(
                onClick = { scope.launch { scrollToNextPage(pager) } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = Space.lg).padding(bottom = Space.lg).height(52.dp),
            ) { Text("بعدی", fontWeight = FontWeight.Bold) }
        }
    }
}

/** The brand mark, growing to full size once its page has settled. */
@Composable
internal fun WelcomePicture(settled: Boolean) {
    // The scale animates from 0.8 up to 1 when the page settles. It animates back to 0.8 when the
    // pager leaves the page, so the mark grows in again on every return.
    val scale by animateFloatAsState(if (settled) 1f else 0.8f)
    PictureDisc {
        NoobatyarMark(Modifier.size(96.dp).scale(scale), tint = MaterialTheme.colorScheme.primary)
    }
}

/**
 * This and the next three pictures take no settled flag. Each draws one fixed Lucide icon inside
 * the shared disc.
 */
@Composable
internal fun MapPicture() = PictureDisc { PictureIcon(Lucide.MapPin) }

@Composable
internal fun BookingPicture() = PictureDisc { PictureIcon(Lucide.CalendarCheck) }

@Composable
internal fun InsurancePicture() = PictureDisc { PictureIcon(Lucide.ShieldPlus) }

@Composable
internal fun StoryPicture() = PictureDisc { PictureIcon(Lucide.CirclePlay) }

/**
 * The disc is a 160dp circle filled with the primary colour at 10% alpha, with its content
 * centred.
 */
@Composable
private fun PictureDisc(content: @Composable () -> Unit) {
    Box(
        Modifier.size(160.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun PictureIcon(icon: ImageVector) {
    // With a null contentDescription the icon stays out of accessibility, and the page title next
    // to it carries the meaning.
    Icon(icon, contentDescription = null, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
}
