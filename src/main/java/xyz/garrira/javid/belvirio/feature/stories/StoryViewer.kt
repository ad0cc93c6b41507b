/*
 * Shows a full-screen story dialog for whichever business id the injected StoryCenter exposes as
 * viewing, and routes closing, finishing, follows and page opens back through that center.
 * StoryViewerHost reads the id and hands it to StoryViewer. StoryViewer loads that business's
 * stories once per id. It then runs a ticking timer that fills the current segment, advances the
 * index and asks the center to finish after the last segment. All per-business state is keyed on
 * the id, so a new id resets index, progress, pause and follow flags. Tap halves step back or
 * forward, and a long press pauses the timer and fades the chrome. discountText formats the badge
 * text and StoryHeader draws the logo and title row.
 */
package xyz.garrira.javid.belvirio.feature.stories

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Store
import com.composables.icons.lucide.Tag
import com.composables.icons.lucide.X
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.main_icon
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.utils.toPersianDigits
import xyz.garrira.javid.belvirio.feature.businessDetail.FollowButton

/**
 * Each segment lasts this long while not paused, so with 50 ms ticks the bar needs 100 ticks to
 * fill.
 */
private const val STORY_MILLIS = 5_000L
/**
 * Timer step; each unpaused tick adds 50 / 5000 = 0.01 to progress.
 */
private const val TICK_MILLIS = 50L

/** Renders the viewer when [StoryCenter.viewing] is set. */
@Composable
fun StoryViewerHost() {
    val center: StoryCenter = koinInject()
    // The viewer stays composed only while viewing holds a non-null id; a null value returns
    // before StoryViewer, so nothing is drawn.
    val businessId = center.viewing.collectAsState().value ?: return
    StoryViewer(businessId = businessId, center = center)
}

@Composable
private fun StoryViewer(businessId: Long, center: StoryCenter) {
    // Every state holder is remembered with businessId as key, so a switch to another business
    // restarts at segment 0 with no data, no failure and an unknown follow state.
    var data by remember(businessId) { mutableStateOf<BusinessStoriesDto?>(null) }
    var failed by remember(businessId) { mutableStateOf(false) }
    var index by remember(businessId) { mutableIntStateOf(0) }
    var progress by remember(businessId) { mutableFloatStateOf(0f) }
    // Null means the follow state is not yet known, which keeps the follow prompt hidden until a
    // load succeeds.
    var following by remember(businessId) { mutableStateOf<Boolean?>(null) }
    var followBusy by remember(businessId) { mutableStateOf(false) }
    var justFollowed by remember(businessId) { mutableStateOf(false) } // keeps the follow button visible after following
    val scope = rememberCoroutineScope()

    // Runs once per businessId, and a change of id cancels a load still in flight. Success stores
    // the stories and the follow flag, while Error sets failed so the unavailable message replaces
    // the spinner.
    LaunchedEffect(businessId) {
        when (val res = center.load(businessId)) {
            is ApiResponse.Success -> {
                data = res.data
                following = res.data.isFollowing
                // Nothing to show — mark the business as gone.
                if (res.data.stories.isEmpty()) center.markGone(businessId)
            }

            is ApiResponse.Error -> failed = true
        }
    }

    // Empty until the load completes, which keeps the timer effect idle and draws no segment bars.
    val stories = data?.stories.orEmpty()
    var paused by remember(businessId) { mutableStateOf(false) } // long-press → hide chrome, pause timer

    // Moves to the next story and resets progress. On the last story it calls center.finished
    // instead; with 3 stories and index 2, lastIndex is 2, so finished is called.
    fun next() {
        if (index < data?.stories.orEmpty().lastIndex) {
            index += 1; progress = 0f
        } else {
            center.finished(businessId)
        }
    }
    // At the first story index stays 0 but progress still resets, so a back tap restarts that
    // story.
    fun prev() {
        if (index > 0) index -= 1
        progress = 0f
    }

    // Auto-advance: tick progress on the current segment.
    LaunchedEffect(index, stories.size) {
        if (stories.isEmpty()) return@LaunchedEffect
        progress = 0f
        while (progress < 1f) {
            delay(TICK_MILLIS)
            if (!paused) progress += (TICK_MILLIS.toFloat() / STORY_MILLIS)
        }
        // Calling next() here changes index, which restarts this effect for the new segment; on
        // the last segment it asks the center to finish.
        next()
    }

    // All the viewer chrome fades out while the story is held (so the user sees the full image).
    val chromeAlpha by animateFloatAsState(
        targetValue = if (paused) 0f else 1f,
        animationSpec = tween(180),
        label = "storyChrome",
    )

    // Null while loading, after a failure or with an empty list; the when below then picks the
    // message or the spinner.
    val current = stories.getOrNull(index)
    // Dismiss requests, such as a back press, go to center.close(); turning off the platform
    // default width lets the black box fill the screen.
    Dialog(
        onDismissRequest = { center.close() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            when {
                current != null -> AsyncImage(
                    model = current.image,
                    contentDescription = current.caption,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )

                // Shown after an Error, or after a successful load with no stories; while loading,
                // data is null and failed is false, so the spinner shows.
                failed || (data != null && stories.isEmpty()) -> Text(
                    "استوری در دسترس نیست",
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center),
                )

                else -> CircularProgressIndicator(
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center),
                )
            }

            // Tap halves + long-press to hold (tap-and-hold pauses and hides the chrome; release resumes).
            Row(Modifier.fillMaxSize()) {
                // Two equal halves: the first (isNext false) steps back and the second steps
                // forward. Which side is which on screen follows the Row's layout direction.
                listOf(false, true).forEach { isNext ->
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            // Keyed on businessId too, so the next business's taps and holds
                            // reach its own state, not the one the viewer opened on.
                            .pointerInput(isNext, businessId) {
                                // onPress waits for the finger to lift, including after a long
                                // press, and then clears paused, so a hold pauses only while it
                                // lasts. onTap fires only for short presses, so a hold never
                                // changes the segment.
                                detectTapGestures(
                                    onLongPress = { paused = true },
                                    onPress = {
                                        tryAwaitRelease()
                                        paused = false
                                    },
                                    onTap = { if (isNext) next() else prev() },
                                )
                            },
                    )
                }
            }

            // ── Top chrome: progress segments, header and discount badge ──
            Column(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = chromeAlpha }
                    .safeDrawingPadding()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // One bar per story: earlier bars full, the current bar showing progress and later
                // bars empty. With 3 stories, index 1 and progress 0.4, the bars read 1, 0.4 and
                // 0.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    stories.indices.forEach { i ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    i < index -> 1f
                                    i == index -> progress
                                    else -> 0f
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(3.dp),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.35f),
                            drawStopIndicator = {},
                        )
                    }
                }
                // The header takes the remaining width through weight, which keeps the close
                // button at the row's end.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the header opens the store page (hidden for the platform row,
                    // which is our own branding rather than a business).
                    StoryHeader(
                        data = data,
                        isPlatform = businessId == PLATFORM_STORY_ID,
                        onOpen = { center.openBusinessPage(businessId) },
                        modifier = Modifier.weight(1f),
                    )

                    // Uses the same center.close() as the dialog's own dismiss.
                    IconButton(onClick = { center.close() }) {
                        Icon(Lucide.X, contentDescription = "بستن", tint = Color.White)
                    }
                }
                // The badge appears only for a shown story that discountText accepts as a discount
                // story.
                current?.let { story ->
                    discountText(story)?.let { discount ->
                        Surface(
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(50),
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(top = 12.dp),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Lucide.Tag,
                                    null,
                                    modifier = Modifier.size(16.dp),
                                )
                                Text(discount, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // Caption + link button at the bottom (hidden while holding).
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .graphicsLayer { alpha = chromeAlpha }
                    .background(Color.Black.copy(alpha = 0.4f))
                    .safeDrawingPadding()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A missing or blank caption draws nothing.
                current?.caption?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Color.White, textAlign = TextAlign.Center)
                }
                // Only stories whose button is "link" and whose label is non-blank get a button;
                // the URL itself is not checked until the click.
                current?.takeIf { it.button == "link" && it.linkLabel.isNotBlank() }?.let { story ->
                    val uriHandler = LocalUriHandler.current
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            when {
                                // A "business:" prefix stays inside the app: "business:42" opens
                                // business 42 through the center, and a non-numeric rest makes
                                // toLongOrNull return null, so the tap does nothing. Any other
                                // value goes to the platform URI handler, and runCatching absorbs
                                // any exception it throws.
                                story.linkUrl.startsWith("business:") -> {
                                    story.linkUrl.removePrefix("business:").toLongOrNull()?.let {
                                        center.openBusinessPage(it)
                                    }
                                }

                                else -> runCatching { uriHandler.openUri(story.linkUrl) }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Text(story.linkLabel, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        Icon(Lucide.ArrowLeft, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
                // Follow prompt under the link while not following (stays after following from here).
                if (following == false || justFollowed) {
                    Spacer(Modifier.height(12.dp))
                    // Busy holds while a request runs and once following is true, so the button
                    // cannot send a second request. Its toggle only ever follows and never
                    // unfollows.
                    FollowButton(
                        following = following == true,
                        busy = followBusy || following == true,
                        onToggle = {
                            followBusy = true
                            scope.launch {
                                // Only an explicit true counts as success; false or null leave
                                // following unchanged. followBusy is cleared either way, so the
                                // user can try again.
                                if (center.follow(businessId) == true) {
                                    following = true
                                    justFollowed = true
                                }
                                followBusy = false
                            }
                        },
                        Modifier,
                        true,
                    )
                }
            }
        }
    }
}

/** Discount badge for a story (null when it isn't a discount story). */
private fun discountText(story: StoryDto): String? {
    // A badge needs both a non-null discountValue and the "discount" button type; otherwise the
    // result is null and no badge is drawn.
    val value = story.discountValue ?: return null
    if (story.button != "discount") return null

    // "percent" shows the value with a percent sign. Any other type is shown as a toman amount
    // with thousands grouping: reversing, chunking by three and reversing back turns the text
    // 150000 into 150,000, and only then are the digits converted.
    return if (story.discountType == "percent") {
        "${value.toString().toPersianDigits()}٪ تخفیف"
    } else {
        "${
            value.toString().reversed().chunked(3).joinToString(",").reversed().toPersianDigits()
        } تومان تخفیف"
    }
}

/**
 * Draws the logo tile and the title lines. The row is clickable only for a loaded, non-platform
 * business.
 */
@Composable
private fun StoryHeader(
    data: BusinessStoriesDto?,
    isPlatform: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier
) {
    val squircle = RoundedCornerShape(10.dp)
    // Clipping before clickable keeps the press ripple inside the rounded corners. No click
    // handler is attached while data is null or for the platform row.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (isPlatform || data == null) Modifier else Modifier.clickable(onClick = onOpen),
            ).padding(4.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(squircle)
                .border(1.5.dp, Color.White.copy(alpha = 0.85f), squircle)
                .background(Color.White.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The platform row always shows the app icon; otherwise a loaded logo wins, and a
            // store icon fills in when there is none.
            val logo = data?.logo
            if (isPlatform) {
                Image(
                    painterResource(Res.drawable.main_icon),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (logo != null) {
                AsyncImage(
                    logo,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(Lucide.Store, null, Modifier.size(18.dp), tint = Color.White)
            }
        }

        Spacer(Modifier.width(10.dp))
        Column {
            // Empty while loading; long titles are cut to one line with an ellipsis.
            Text(
                text = data?.title.orEmpty(),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle line is drawn only when the subtitle is present and not blank.
            data?.subtitle
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Text(
                        text = it,
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
        }
    }
}
