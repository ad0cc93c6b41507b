/*
 * Shows a one-time bottom sheet that asks the visitor to rate a finished appointment that has not
 * been reviewed yet. ReviewPrompt waits for a visitor token, fetches pending reviews, and skips
 * any appointment already recorded as dismissed in preferences. It then shows the first one left,
 * with Logo drawing the business image and Stars reporting the tapped count. Every way out of the
 * sheet goes through one shared answer lambda, so the dismissal is always persisted and the prompt
 * never reappears for that appointment.
 */
package xyz.garrira.javid.belvirio.feature.reviews

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Star
import com.composables.icons.lucide.Store

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.ui.icons.filled
import xyz.garrira.javid.belvirio.core.utils.AppConfig
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.BusinessSocialApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PendingReviewDto
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.ui.theme.WarningColor

/**
 * شیتِ «نوبتتان چطور بود؟» برای نوبتِ انجام‌شده‌ای که هنوز امتیاز
 * داده نشده. نمایش یک‌بار برای هر نوبت (پس از امتیاز یا رد شدن
 * ماندگار می‌شود).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewPrompt(
    onRate: (businessId: Long, rating: Int) -> Unit,
) {
    val api = koinInject<BusinessSocialApi>()
    val token by PreferencesManager.visitorToken.collectAsState(initial = null)
    var prompt by remember { mutableStateOf<PendingReviewDto?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on the token, so a token change restarts the fetch. A null token fetches nothing. Any
    // response other than Success is ignored and leaves the prompt null.
    LaunchedEffect(token) {
        val t = token ?: return@LaunchedEffect
        delay(1500)
        (api.pendingReviews(t) as? ApiResponse.Success)?.data?.let { list ->
            val dismissed = PreferencesManager.dismissedReviewPrompts()
            // An empty list, or one where every appointment is already dismissed, leaves prompt
            // null, so no sheet is shown.
            prompt = list.firstOrNull { it.appointmentId !in dismissed }
        }
    }

    // Returning here while prompt is null means the sheet state is only created once there is
    // something to show.
    val target = prompt ?: return
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // هر مسیر خروج، نوبت را ماندگارانه رد‌شده ثبت می‌کند و شیت را می‌بندد؛
    // فقط ستاره‌ی بیشتر از صفر امتیاز را هم ارسال می‌کند.
    val answer = remember(scope, target, sheet, onRate) {
        {
            // The appointment is stored as dismissed before hide() suspends. prompt is cleared
            // only after the hide animation finishes, so the sheet slides out before leaving
            // composition. A star count of 0 comes from the back gesture, the scrim or the later
            // button. It dismisses without calling onRate.
            stars: Int ->
            scope.launch {
                PreferencesManager.dismissReviewPrompt(target.appointmentId)
                sheet.hide()
                prompt = null
                if (stars > 0) onRate(target.businessId, stars)
            }
            // Returning Unit keeps the lambda type (Int) -> Unit instead of leaking the launched
            // Job.
            Unit
        }
    }

    ModalBottomSheet(
        onDismissRequest = { answer(0) },
        sheetState = sheet,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Space.page)
                .padding(bottom = Space.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(target.businessLogo)
            Spacer(Modifier.height(Space.md))
            Text(
                text = "نوبتتان چطور بود؟",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(Space.xs))
            Text(
                text = "به «${target.businessTitle}» امتیاز بدهید",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Space.lg))

            Stars(answer)

            Spacer(Modifier.height(Space.md))
            TextButton(onClick = { answer(0) }) { Text("بعداً") }
        }
    }
}

@Composable
private fun Logo(path: String) {
    // A blank path gives null and the store icon. A path starting with http is used as is. Any
    // other path is appended to AppConfig.baseUrl; for example "/logo.png" becomes baseUrl +
    // "/logo.png".
    val url = path.takeIf { it.isNotBlank() }
        ?.let { if (it.startsWith("http")) it else AppConfig.baseUrl + it }
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Lucide.Store,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun Stars(onPick: (Int) -> Unit) {
    val reduced = LocalReducedMotion.current
    var picked by remember { mutableStateOf(0) }
    // هر ستاره یک انیمیشنِ اسپرینگ دارد و با تأخیر پرتاب می‌شود.
    val scales = remember { List(5) { Animatable(if (reduced) 1f else 0f) } }
    LaunchedEffect(Unit) {
        scales.forEach {
            launch { it.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = Spring.StiffnessMedium)) }
            // Each star's spring starts 60 ms after the previous one, so the fifth begins 240 ms
            // after the first.
            delay(60)
        }
    }

    val scope = rememberCoroutineScope()
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        for (n in 1..5) {
            val scale = scales[n - 1]
            // Stars up to the picked number are drawn filled; for example, picking 3 fills stars 1
            // to 3. Nothing is filled while picked is 0.
            val isFilled = n <= picked
            Icon(
                imageVector = if (isFilled) Lucide.Star.filled() else Lucide.Star,
                contentDescription = "${n.toPersianDigits()} ستاره",
                modifier = Modifier
                    .size(40.dp)
                    .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Only the first tap counts. Once picked is non-zero, further taps do
                        // nothing, so onPick fires at most once per Stars instance.
                        if (picked == 0) {
                            picked = n
                            // یک ضربِ کوتاه روی ستاره و سپس ثبت خودکار، بدون
                            // گام تأیید اضافه.
                            scope.launch {
                                if (!reduced) {
                                    // Snapping to 1.35 and springing back to 1 gives the tapped
                                    // star a short bounce. This is skipped entirely under reduced
                                    // motion.
                                    scale.snapTo(1.35f)
                                    scale.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = Spring.StiffnessMedium))
                                }
                                // The 150 ms pause lets the filled stars show before onPick closes
                                // the sheet. Under reduced motion this pause is the only wait.
                                delay(150)
                                onPick(n)
                            }
                        }
                    },
                tint = WarningColor,
            )
        }
    }
}
