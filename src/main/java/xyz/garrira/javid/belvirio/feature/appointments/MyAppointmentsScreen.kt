package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.compose.runtime.LaunchedEffect
import org.koin.compose.viewmodel.koinViewModel

import com.composables.icons.lucide.BellRing
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageSquare

import kotlin.time.Clock as KotlinClock

import xyz.garrira.javid.belvirio.core.ui.components.PullToRefreshBox
import xyz.garrira.javid.belvirio.core.ui.components.ToastyHost
import xyz.garrira.javid.belvirio.core.ui.components.ToastyStyle
import xyz.garrira.javid.belvirio.core.ui.components.showToast
import xyz.garrira.javid.belvirio.core.utils.DateTimeUtils
import xyz.garrira.javid.belvirio.core.utils.rememberReducedMotion
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.booking.pressScale
import xyz.garrira.javid.belvirio.feature.discovery.BusinessAvatar
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme

@Composable
fun MyAppointmentsScreen(
    onOpenBusiness: (Long) -> Unit,
    bottomPadding: Dp,
    onSignIn: () -> Unit = {},
    onOpenAppointment: (Long) -> Unit = {},
    onCompletePayment: (Long, Long) -> Unit = { _, _ -> },
    viewModel: MyAppointmentsViewModel = koinViewModel(),
) {
    // Each new state from the view model recomposes the whole screen, so the sign-in check, the
    // branch choice below and the per-tab filtering all read this one snapshot.
    val uiState by viewModel.state.collectAsState()
    // Remembered so the same host survives recomposition; the message collector writes toasts into
    // it and ToastyHost further down displays them, so both must share this instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // The selected tab is saved by its enum name.
    var tab by rememberSaveable { mutableStateOf("UPCOMING") }
    // Handed to descendants through LocalReducedMotion below, so composables that read that local
    // see the same setting without it being passed as a parameter.
    val reducedMotion = rememberReducedMotion()

    // With a constant key the effect is never restarted by recomposition, but its block runs on
    // every resume, including the first, so the list is fetched when the screen opens and again
    // whenever the user returns to it.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        // The block must end in onPauseOrDispose; nothing is held between resume and pause, so the
        // cleanup is empty.
        onPauseOrDispose {}
    }
    // Collects for as long as the screen is composed: infos and errors become toasts, payment
    // links open in the browser.
    LaunchedEffect(Unit) {
        // collect suspends for the life of this effect and is cancelled when the screen leaves
        // composition, so messages sent while it is off screen are not handled here.
        viewModel.messages.collect(MyAppointmentsMessageCollector(snackbarHostState))
    }

    // Everything below, including the cards and their press animation, is composed inside this
    // provider.
    CompositionLocalProvider(LocalReducedMotion provides reducedMotion) {
        // A Box lets the toast host be drawn over the column instead of taking a place in it.
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // Only the top status-bar inset is applied here; the bottom is handled by
            // bottomPadding in the list's content padding.
            Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Space.page, vertical = Space.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the spare width, pushing the sign-out button to the row's
                    // end.
                    Text(
                        "نوبت‌های من",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    if (uiState.isSignedIn) {
                        TextButton(onClick = { viewModel.signOut() }) { Text("خروج از حساب") }
                    }
                }
                // valueOf throws IllegalArgumentException for any string that is not an
                // AppointmentTab entry name; the saved value starts as "UPCOMING" and is only ever
                // replaced by it.name, so it stays valid. The switch is hidden when signed out.
                if (uiState.isSignedIn) TabSwitch(AppointmentTab.valueOf(tab)) { tab = it.name }
                Hairline()
                // Signed-out users get a sign-in prompt instead of the list.
                when {
                    // The when picks the first true branch, so a signed-out user sees the prompt
                    // even if loading or an error flag is also set.
                    !uiState.isSignedIn -> {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .padding(Space.xl),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "برای دیدن نوبت‌هایتان وارد شوید",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "نوبت‌هایتان اینجا نمایش داده می‌شود.",
                                modifier = Modifier.padding(top = Space.sm, bottom = Space.lg),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )
                            Button(onClick = onSignIn, shape = Radius.md) { Text("ورود یا ثبت‌نام") }
                        }
                    }
                    // The full-screen spinner only appears when there is nothing to show; with a
                    // list already loaded, loading goes to the else branch and shows as the
                    // pull-to-refresh indicator instead.
                    uiState.isLoading && uiState.appointments.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                    // An error with appointments already present falls through to the list, so a
                    // failed refresh does not hide data the user already has.
                    uiState.errorMessage != null && uiState.appointments.isEmpty() -> {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .padding(Space.xl),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(uiState.errorMessage ?: "", textAlign = TextAlign.Center)
                            // Retry reuses the same refresh as resume and pull-to-refresh.
                            OutlinedButton(onClick = { viewModel.refresh() }) { Text("تلاش دوباره") }
                        }
                    }
                    else -> PullToRefreshBox(
                        isRefreshing = uiState.isLoading,
                        onRefresh = { viewModel.refresh() },
                    ) {
                        // The content lambda filters by shownTab rather than tab, so during the
                        // crossfade the outgoing page keeps showing its own tab's items while the
                        // new one fades in over 200 ms and the old fades out over 120 ms.
                        AnimatedContent(AppointmentTab.valueOf(tab), transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(120)) }, label = "appointmentsTab") { shownTab ->
                            val list = uiState.appointments.filter { tabOf(it.status) == shownTab }
                            // The empty message is per tab: a user with appointments only in
                            // another tab still sees it here.
                            if (list.isEmpty()) {
                                Message("نوبتی در این بخش ندارید")
                            } else LazyColumn(
                                Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(start = Space.page, top = Space.md, end = Space.page, bottom = bottomPadding + Space.md),
                                verticalArrangement = Arrangement.spacedBy(Space.md),
                            ) {
                                // Items are keyed by appointment id, so ids must be unique within
                                // one tab's list; LazyColumn throws on duplicate keys. Keys also
                                // keep each card's remembered state, such as its mapped business,
                                // attached to the right appointment when the list changes.
                                itemsIndexed(list, key = { _, item -> item.id }) { _, dto ->
                                    AppointmentCard(
                                        dto = dto,
                                        modifier = Modifier,
                                        onOpen = { onOpenAppointment(dto.id) },
                                        onCompletePayment = { onCompletePayment(dto.business.id, dto.id) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Placed after the column inside the Box, so it draws on top, anchored to the top
            // centre.
            ToastyHost(snackbarHostState, Modifier.align(Alignment.TopCenter))
        }
    }
}

/**
 * A segmented control with one equal-width segment per AppointmentTab entry, highlighting the
 * selected one.
 */
@Composable
private fun TabSwitch(tab: AppointmentTab, onSelect: (AppointmentTab) -> Unit) {
    val haptic = LocalHapticFeedback.current
    // Modifier order matters: the page padding is applied first, so the rounded background sits
    // inside it, and the last 4 dp padding leaves a gap between that background and the segments.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.page)
            .padding(bottom = Space.md)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, Radius.md)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Entries are iterated in declaration order, so the segments' left-to-right order follows
        // the enum.
        AppointmentTab.entries.forEach {
            val selected = it == tab
            // Each segment animates its colours when selection changes; the number of entries is
            // fixed, so these calls stay in the same order across recompositions.
            val bg by animateColorAsState(
                if (selected) MaterialTheme.colorScheme.surface else Color.Transparent, label = "tabBg",
            )
            val fg by animateColorAsState(
                if (selected) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant, label = "tabFg",
            )
            // The haptic tick fires only when switching to a different tab; tapping the current
            // one still calls onSelect, which just stores the same name again.
            Surface(
                onClick = {
                    if (!selected) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onSelect(it)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
                shape = Radius.sm,
                color = bg,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        it.label,
                        color = fg,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * Fills the space it is given and centres the text, so it works as a whole-page placeholder.
 */
@Composable
fun Message(text: String) {
    Box(Modifier.fillMaxSize().padding(Space.xl), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/**
 * status is the raw server string; any value not listed below, including unknown ones, gets the
 * theme's primary colour, while the label comes from statusLabel.
 */
@Composable
fun StatusChip(status: String) {
    val isDark = LocalIsDarkTheme.current
    val color = when (status) {
        "LOCKED" -> Color(if (isDark) 0xFFFBBF24 else 0xFFB45309) // warning / amber
        "CONFIRMED", "WAITING", "COMPLETED", "IN_PROGRESS" -> Color(if (isDark) 0xFF34D399 else 0xFF059669) // success
        "CANCELLED", "NO_SHOW" -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }
    // The background is the same colour at 12% alpha, so the chip is a light tint of its text
    // colour in both themes.
    Text(
        statusLabel(status),
        Modifier
            .background(color.copy(alpha = 0.12f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The icon is given no content description, so accessibility services read only the text.
 */
@Composable
fun InfoChip(icon: ImageVector, text: String) {
    Row(
        Modifier
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tinted to match the text so the icon and label read as one unit.
        Icon(icon, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(4.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Both the Jalali day and the clock time come from the same appointmentDate, and each is converted
 * to Persian digits before being joined as "<day> · ساعت <time>".
 */
fun ClientAppointmentDto.dateLine(): String {
    val day = DateTimeUtils.getJalaliDate(appointmentDate)
    val time = DateTimeUtils.formatTime(appointmentDate)
    return "${day.toPersianDigits()} · ساعت ${time.toPersianDigits()}"
}

@Composable
internal fun AppointmentCard(
    dto: ClientAppointmentDto,
    modifier: Modifier,
    onOpen: () -> Unit,
    onCompletePayment: () -> Unit,
) {
    // Map the server DTO to the domain model the shared avatar widget expects.
    val business: Business = remember(dto.business) { dto.business.toDomain() }
    // The same interaction source is given to the Surface and to pressScale, so presses the
    // Surface registers drive the shrink to 98% size.
    val pressInteraction = remember { MutableInteractionSource() }
    // The whole card is one click target that opens the appointment; the payment button below has
    // its own click handler.
    Surface(
        onClick = onOpen,
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressInteraction, pressedScale = 0.98f),
        shape = Radius.md,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        interactionSource = pressInteraction,
    ) {
        Column(Modifier.padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar and title come from the mapped domain Business, not directly from the
                // DTO.
                BusinessAvatar(business, size = 44.dp)
                Spacer(Modifier.width(Space.md))
                Column(Modifier.weight(1f)) {
                    // Limited to one line so long business names do not push the status chip down.
                    Text(business.title, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(2.dp))
                    StatusChip(dto.status)
                }
            }

            Column {
                Text(
                    "زمان نوبت",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    dto.dateLine(),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Read once per composition of this card; the countdown text only changes when the
            // card is recomposed, not as time passes.
            val now = KotlinClock.System.now().toEpochMilliseconds()
            // true when either reminder has been sent; it only decides whether the chip row
            // exists.
            val courtesy = dto.reminderPushSent || dto.reminderSmsSent
            // The row is composed only if at least one chip will be in it, avoiding an empty row
            // that would still take the column's spacing.
            if (showsCountdown(dto.status) || courtesy) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Whether a status shows a countdown is decided by showsCountdown; the label
                    // is computed from now and appointmentDate by timeLeftLabel.
                    if (showsCountdown(dto.status)) {
                        InfoChip(Lucide.Clock, timeLeftLabel(now, dto.appointmentDate))
                    }
                    if (dto.reminderPushSent) {
                        InfoChip(Lucide.BellRing, "یادآور اعلان")
                    }
                    if (dto.reminderSmsSent) {
                        InfoChip(Lucide.MessageSquare, "یادآور پیامک")
                    }
                }
            }

            // Only LOCKED appointments get this button, the same status StatusChip shows in its
            // separate LOCKED colour; it reports the business id and appointment id through the
            // screen's onCompletePayment.
            if (dto.status == "LOCKED") {
                OutlinedButton(onCompletePayment, modifier = Modifier.fillMaxWidth(), shape = Radius.md) { Text("ادامه پرداخت") }
            }
        }
    }
}
