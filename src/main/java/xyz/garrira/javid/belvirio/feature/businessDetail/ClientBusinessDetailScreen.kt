/*
 * Renders the client-facing detail page for one business. ClientBusinessDetailScreen pulls state
 * from two view models (business detail and social), starts loading for each businessId, routes
 * both message streams into one toast host, and holds the flags that open the review,
 * review-report and business-report dialogs. DetailContent lays out a scrolling column whose hero
 * collapses against a pinned top bar, then a chain of conditional cards, each given a running
 * position index. The pinned bar and the sticky action bar are drawn outside the pull-to-refresh
 * area. The content only raises callbacks, and the screen turns them into view model calls or
 * navigation.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.composables.icons.lucide.CloudOff
import com.composables.icons.lucide.Flag
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MapPin
import com.composables.icons.lucide.Megaphone
import com.composables.icons.lucide.Phone
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.location.rememberDirections
import xyz.garrira.javid.belvirio.core.ui.components.PullToRefreshBox
import xyz.garrira.javid.belvirio.core.ui.components.ToastyHost
import xyz.garrira.javid.belvirio.core.ui.components.ToastyPreset
import xyz.garrira.javid.belvirio.core.ui.components.showToasty
import xyz.garrira.javid.belvirio.core.utils.openPhoneDial
import xyz.garrira.javid.belvirio.core.utils.shareText
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewDto
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.domain.model.business.acceptsInsurance
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.StateMessage
import xyz.garrira.javid.belvirio.feature.discovery.bookingUrl
import xyz.garrira.javid.belvirio.feature.discovery.canBookOnline
import xyz.garrira.javid.belvirio.feature.discovery.formatFirstFreeSlot
import xyz.garrira.javid.belvirio.feature.discovery.LocalMyInsuranceSlug
import xyz.garrira.javid.belvirio.feature.discovery.slotDate
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme
import xyz.garrira.javid.belvirio.ui.theme.SuccessColor
import xyz.garrira.javid.belvirio.ui.theme.SuccessColorDark
import xyz.garrira.javid.belvirio.ui.theme.WarningColor

/**
 * Business detail — collapsing hero with a pinned bar, info cards, a sticky action bar,
 * the social section (reviews, portfolio, certificates) and a report action.
 */
@Composable
fun ClientBusinessDetailScreen(
    businessId: Long,
    onNavigateBack: () -> Unit,
    onBook: (Long) -> Unit,
    onOpenMap: (Long) -> Unit = {},
    onSignIn: () -> Unit = {},
    /** Books a picked slot with the business, date and slot filled in. */
    onBookSlot: (businessId: Long, date: String, timestamp: Long) -> Unit = { id, _, _ -> onBook(id) },
    /** When non-zero, the review dialog opens with this rating once the user is signed in. */
    openReviewWith: Int = 0,
    viewModel: ClientBusinessDetailViewModel = koinViewModel(),
    social: BusinessSocialViewModel = koinViewModel(),
) {
    // collectAsState recomposes the screen whenever the detail view model publishes a new state,
    // and the business, loading and error branches below all read from it.
    val state by viewModel.state.collectAsState()
    // Social state carries the sign-in flag, reviews, portfolio, certificates and the review
    // summary, so sign-in changes reach both the review deep-link effect and the write-review tap.
    val socialState by social.state.collectAsState()
    // One host is shared by both message collectors and the sign-in hint toast, and ToastyHost
    // draws it at the end of the Box.
    val snackbarHost = remember { SnackbarHostState() }
    // Needed because showReviewHintToast suspends and is started from a plain click callback.
    val scope = rememberCoroutineScope()
    // These dialog flags use plain remember, so unlike reviewDeepLinkHandled they are not restored
    // after the activity is recreated.
    var showReport by remember { mutableStateOf(false) }
    var showReviewDialog by remember { mutableStateOf(false) }
    // A non-null review id opens ReviewReportDialog for that review, and resetting it to null
    // closes the dialog.
    var reportReviewTarget by remember { mutableStateOf<Long?>(null) }
    // The requested review opens once per screen instance, after the session resolves.
    var reviewDeepLinkHandled by rememberSaveable { mutableStateOf(openReviewWith == 0) }
    // Keyed on isSignedIn so it runs again when the session flips; with openReviewWith = 4 and a
    // signed-out user, the first run does nothing, and once sign-in becomes true the dialog opens
    // with rating 4 and the saved flag stops it reopening.
    LaunchedEffect(socialState.isSignedIn) {
        if (!reviewDeepLinkHandled && socialState.isSignedIn) {
            reviewDeepLinkHandled = true
            showReviewDialog = true
        }
    }
    // Keyed on businessId, so moving to another business reloads both the detail and the social
    // data; the same id does not reload on recomposition.
    LaunchedEffect(businessId) {
        viewModel.load(businessId)
        social.load(businessId)
    }
    // Refreshes the account on every resume, so returning from the sign-in flow updates
    // isSignedIn, which in turn can fire the deep-link review effect.
    LifecycleResumeEffect(Unit) {
        social.refreshAccount()
        // The resume effect API requires a pause-or-dispose block; nothing needs undoing here.
        onPauseOrDispose {}
    }
    // Each message stream gets its own LaunchedEffect because collect never returns, so one
    // coroutine could not collect both.
    LaunchedEffect(Unit) {
        social.messages.collect { message ->
            snackbarHost.showToasty(message.text, if (message.isError) ToastyPreset.ERROR else ToastyPreset.INFO)
        }
    }
    // Detail view model messages map to the same presets as social ones: error messages use ERROR
    // and all others use INFO.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { message ->
            snackbarHost.showToasty(message.text, if (message.isError) ToastyPreset.ERROR else ToastyPreset.INFO)
        }
    }

    // Three-way choice: a loaded business always shows content, even while refreshing; no business
    // while loading shows the shimmer; anything else shows the error message.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        val business = state.business
        if (business != null) {
            // Content callbacks are translated here into view model calls, dialog flags or
            // navigation, so DetailContent holds no view model references.
            DetailContent(
                business = business,
                state = state,
                social = socialState,
                onWriteReview = {
                    if (socialState.isSignedIn) showReviewDialog = true
                    else scope.launch { showReviewHintToast(snackbarHost) }
                },
                onMoreReviews = social::loadMoreReviews,
                onReportReview = { reportReviewTarget = it.id },
                onBack = onNavigateBack,
                onToggleSave = viewModel::toggleSaved,
                // An anonymous tap is handed the sign-in action.
                onToggleFollow = { viewModel.toggleFollow(onSignIn) },

                onRequestBooking = {
                    viewModel.requestOnlineBooking(onSignIn)
                },
                onReport = { showReport = true },
                onBook = {
                    val slot = state.selectedSlot
                    val day = state.days.getOrNull(state.selectedDay)
                    // A picked slot books straight into the slot flow; without one the
                    // generic booking entry opens.
                    if (slot != null && day != null) {
                        // Books only when both a slot and a valid day index are present; getOrNull
                        // keeps an out-of-range selectedDay from throwing and falls back to
                        // generic booking.
                        onBookSlot(business.id, day.date.toString(), slot.timestamp)
                    } else {
                        // Falls back to the generic booking entry, for example when days are
                        // loaded but no chip has been picked.
                        onBook(business.id)
                    }
                },
                onOpenMap = { onOpenMap(business.id) },
                onSignIn = onSignIn,
                onSelectDay = { viewModel.selectDay(it) },
                onSelectSlot = { viewModel.selectSlot(it) },
                onRefresh = { viewModel.refresh(); social.load(businessId) },
                // Booking the first free slot goes straight into the slot flow.
                onBookFirstSlot = { date, timestamp -> onBookSlot(business.id, date, timestamp) },
            )
        } else if (state.isLoading) {
            // The shimmer gets the back action so the user can leave before loading finishes.
            DetailShimmer(onBack = onNavigateBack)
        } else {
            // Error state: a top bar with no business, followed by a retry message whose body is
            // the error text, or empty when there is none.
            Column(Modifier.fillMaxSize()) {
                // Passing null and false gives a bare bar whose only action is back.
                TopBar(null, false, onNavigateBack)
                // Retry calls reload, and the next state update picks one of the three branches
                // again.
                StateMessage(
                    icon = Lucide.CloudOff,
                    title = "اطلاعات مرکز دریافت نشد",
                    body = state.error ?: "",
                    action = "تلاش دوباره",
                    onAction = viewModel::reload,
                    modifier = Modifier.padding(top = 80.dp),
                )
            }
        }
        // Drawn last inside the Box so toasts appear above the content, the shimmer or the error
        // view.
        ToastyHost(snackbarHost)
    }

    // Dialogs sit outside the Box and close only when the view model invokes the completion
    // callback passed with saveReview or deleteReview.
    if (showReviewDialog) {
        ReviewDialog(
            existing = socialState.myReview,
            initialRating = openReviewWith,
            isSaving = socialState.isSavingReview,
            onDismiss = { showReviewDialog = false },
            onSubmit = { rating, comment ->
                social.saveReview(rating, comment) { showReviewDialog = false }
            },
            onDelete = { social.deleteReview { showReviewDialog = false } },
        )
    }
    // The captured reviewId stays fixed for the submit call even if the target changes later.
    reportReviewTarget?.let { reviewId ->
        ReviewReportDialog(
            isSubmitting = socialState.isReportingReview,
            onDismiss = { reportReviewTarget = null },
            onSubmit = { reason, detail ->
                social.reportReview(reviewId, reason, detail) { reportReviewTarget = null }
            },
        )
    }
    // The business report dialog shows the detail view model's isReporting flag and closes from
    // report's completion callback.
    if (showReport) {
        ReportDialog(
            isSubmitting = state.isReporting,
            onDismiss = { showReport = false },
            onSubmit = { reason, detail -> viewModel.report(reason, detail) { showReport = false } },
        )
    }
}

/**
 * Lays out the page as a scrolling column inside pull-to-refresh, with the pinned bar and sticky
 * action bar layered above it in one Box; cards are numbered in display order through cardIndex
 * and orderIndex.
 */
@Composable
fun DetailContent(
    business: Business,
    state: ClientBusinessDetailState,
    social: BusinessSocialState,
    onWriteReview: () -> Unit,
    onMoreReviews: () -> Unit,
    onReportReview: (ReviewDto) -> Unit,
    onBack: () -> Unit,
    onToggleSave: () -> Unit,
    onToggleFollow: () -> Unit = {},
    onRequestBooking: () -> Unit,
    onReport: () -> Unit,
    onBook: () -> Unit,
    onOpenMap: () -> Unit = {},
    onSignIn: () -> Unit = {},
    /** Quick-pick day and slot selection. */
    onSelectDay: (Int) -> Unit = {},
    onSelectSlot: (TimeSlotDto) -> Unit = {},
    onRefresh: () -> Unit = {},
    /** Books the first free slot. */
    onBookFirstSlot: (date: String, timestamp: Long) -> Unit = { _, _ -> },
) {
    rememberDirections()
    // Used here only inside the share text; when it is null, the share text ends with a fixed
    // fallback address instead.
    val directionsUrl = bookingUrl(business)
    val scrollState = rememberScrollState()
    // Keyed on scrollState so the collapse helper keeps reading the same scroll position; its
    // range is filled in later from the hero's measured size.
    val collapse = remember(scrollState) { HeroCollapse(scrollState) }
    val density = LocalDensity.current
    // Status bar inset in pixels, needed because the collapse range is computed in pixels from
    // onSizeChanged.
    val statusBarPx = WindowInsets.statusBars.getTop(density)
    val pinnedHeightPx = with(density) { pinnedBarHeight.toPx() }
    // The hero must scroll until its bottom meets the pinned bar's bottom; for example, a 72px
    // status bar plus a 168px bar gives a 240px offset.
    val pinnedOffsetPx = statusBarPx + pinnedHeightPx
    // Shares three lines: the title, the category label and the booking address or the fallback.
    val onShare = {
        shareText(
            "${business.title}\n${business.categoryLabel}\n${directionsUrl ?: "https://app.example"}"
        )
    }
    Box(Modifier.fillMaxSize()) {
        // The same inset converted to dp, because the refresh indicator offset is given in dp.
        val statusBarDp = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
            // The indicator sits below the status bar and the pinned bar.
            indicatorTopOffset = statusBarDp + pinnedBarHeight + 8.dp,
            showLogoArrow = true,
        ) {
        // The scroll state passed to verticalScroll is the same one HeroCollapse reads, which ties
        // scrolling to the hero collapse.
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .verticalScroll(scrollState)
        ) {
            // The hero reports its height so the collapse range follows its real layout size.
            DetailHero(
                business = business,
                summary = social.summary,
                collapse = collapse,
                modifier = Modifier.onSizeChanged {
                    // Range equals the scroll distance before the hero is covered by the pinned
                    // area; for example, a 900px hero and a 240px offset give 660px.
                    collapse.range = it.height - pinnedOffsetPx
                },
            )
            // The floating stats card.
            StatsRow(business, social.summary, state.followersCount)
            // Sections overlap the hero's lower part.
            Column(
                Modifier.offset(y = (-16).dp),
                verticalArrangement = Arrangement.spacedBy(Space.md),
            ) {
                // The follow row is always shown and takes no card index.
                FollowRow(state.isFollowing, state.followBusy, onToggleFollow)
                // Each card that is shown takes the current index and then increments it, so
                // indices stay consecutive whatever is hidden; for example, with days present and
                // an unclaimed business, quick pick is 0 and the request card is 1.
                var cardIndex = 0
                // Quick-pick booking: day strip and slot chips.
                if (state.days.isNotEmpty()) {
                    // The earliest free slot, bookable straight from its label.
                    val slotTimestamp = business.firstFreeSlot
                    // Keyed on the timestamp, so formatting runs again only when the first free
                    // slot changes.
                    val firstFreeLabel = remember(slotTimestamp) { formatFirstFreeSlot(slotTimestamp) }
                    // The pair is the label plus its booking action; it is null when there is no
                    // slot, when the label does not format, or when the business has no online
                    // booking.
                    val firstFree = if (slotTimestamp != null && firstFreeLabel != null && business.canBookOnline) {
                        // The booking date comes from slotDate for the same timestamp, so date and
                        // time always describe one slot.
                        firstFreeLabel to { onBookFirstSlot(slotDate(slotTimestamp), slotTimestamp) }
                    } else null
                    QuickPickSection(
                        state = state,
                        cardIndex = cardIndex,
                        onSelectDay = onSelectDay,
                        onSelectSlot = onSelectSlot,
                        firstFreeSlot = firstFree,
                    )
                    cardIndex++
                }
                // Exactly one booking branch applies: online businesses get no card here, claimed
                // ones get the booking-off notice, and unclaimed ones get the request section.
                if (business.canBookOnline) {
                    // Nothing extra for businesses that book online.
                } else if (business.isClaimed) {
                    // Uses the shared claimedBookingContent notice defined at the end of the file.
                    GroupCard(null, cardIndex) { claimedBookingContent() }
                    cardIndex++
                } else {
                    // Unclaimed businesses: users can request online booking.
                    GroupCard(null, cardIndex) {
                        // Shows the request count and whether this user has already requested;
                        // taps go through requestOnlineBooking, which receives the sign-in action.
                        RequestOnlineSection(
                            count = state.onlineBookingRequestsCount,
                            requested = state.hasRequestedBooking,
                            loading = state.isRequestingBooking,
                            onRequest = onRequestBooking,
                        )
                    }
                    cardIndex++
                }
                // The center notice; an empty message or the legacy booking-blocked text
                // renders nothing.
                if (business.noticeEnabled &&
                    !business.noticeMessage.isNullOrBlank() &&
                    business.noticeMessage != BOOKING_BLOCKED_NOTICE
                ) {
                    // Only reached when notices are enabled, the message is not blank and it
                    // differs from BOOKING_BLOCKED_NOTICE.
                    GroupCard(null, cardIndex) {
                        Notice(Lucide.Megaphone, business.noticeMessage, WarningColor)
                    }
                    cardIndex++
                }
                // Portfolio and certificates, each hidden when empty.
                if (social.portfolio.isNotEmpty()) {
                    // The portfolio card is shown only when the social state holds at least one
                    // item.
                    PortfolioSection(social.portfolio, cardIndex)
                    cardIndex++
                }
                if (social.certificates.isNotEmpty()) {
                    CertificatesSection(social.certificates, cardIndex)
                    cardIndex++
                }
                if (business.socialLinks.isNotEmpty()) {
                    // The business title is passed along with the links.
                    SocialLinksSection(business.socialLinks, business.title, cardIndex)
                    cardIndex++
                }
                if (!business.bio.isNullOrBlank()) {
                    // The bio card appears only when the text is not blank.
                    GroupCard("درباره", cardIndex) {
                        Text(business.bio, style = MaterialTheme.typography.bodyMedium)
                    }
                    cardIndex++
                }
                // Starts one past cardIndex because the address card that follows always takes
                // cardIndex.
                var orderIndex = cardIndex + 1
                // The address and contact card is always shown; its flush content holds the map
                // preview, the address or sign-in row, and the phone rows.
                GroupCard("آدرس و تماس", cardIndex, flushContent = {
                    // Map preview on top when the location is known.
                    business.latitude?.let { lat ->
                        business.longitude?.let { lng ->
                            MapPreview(
                                business = business,
                                latitude = lat,
                                longitude = lng,
                                onOpen = onOpenMap,
                                modifier = Modifier
                                    .padding(horizontal = Space.lg)
                                    .padding(bottom = Space.xs),
                            )
                        }
                    }
                    // Hidden contact data asks the user to sign in.
                    val needsLogin = !state.isSignedIn && !business.allowAnonymousView &&
                        business.address.isNullOrBlank() && business.phone.isNullOrBlank()
                    if (needsLogin) {
                        // Shown only when the user is signed out, anonymous view is off, and both
                        // address and phone are blank; a signed-out user whose business has an
                        // address sees the address row instead.
                        LinkRow(
                            Lucide.Lock,
                            "آدرس و تلفن فقط بعد از ورود نمایش داده می‌شود",
                            actionLabel = "ورود یا ثبت‌نام",
                            accent = MaterialTheme.colorScheme.primary,
                            onClick = onSignIn,
                        )
                    } else {
                        // A blank address shows a placeholder, and the map action appears only
                        // when both latitude and longitude exist.
                        val address = business.address
                        LinkRow(
                            Lucide.MapPin,
                            address?.takeIf { it.isNotBlank() } ?: "آدرس ثبت نشده",
                            actionLabel = if (business.latitude != null && business.longitude != null)
                                "نمایش روی نقشه" else null,
                            accent = MaterialTheme.colorScheme.primary,
                            onClick = if (business.latitude != null && business.longitude != null)
                                onOpenMap else null,
                        )
                    }
                    // The main phone and the extra numbers, each opening the dialer.
                    val phones = (listOf(business.phone) + business.extraPhones)
                        .filter { it.isNotBlank() }
                    phones.forEach { phone ->
                        Hairline(Modifier.padding(start = 52.dp, end = Space.lg))
                        // The row displays Persian digits but dials the original phone string.
                        LinkRow(
                            Lucide.Phone,
                            phone.toPersianDigits(),
                            accent = MaterialTheme.colorScheme.primary,
                            onClick = { openPhoneDial(phone) },
                        )
                    }
                })
                // Weekly hours for claimed businesses.
                if (business.isClaimed) {
                    // Weekly hours are shown only for claimed businesses.
                    GroupCard("ساعات کاری", orderIndex) { WeeklyHours(business) }
                    orderIndex++
                }
                if (business.services.isNotEmpty()) {
                    // The services card lists each service as a tag.
                    GroupCard("خدمات", orderIndex) {
                        Tags(business.services)
                    }
                    orderIndex++
                }
                // Deposit and payment methods, claimed businesses only.
                (if (business.isClaimed) paymentInfo(business) else null)?.let { payment ->
                    GroupCard("بیعانه و پرداخت", orderIndex) {
                        // The deposit comes first, and the spacer below it is added only when
                        // payment methods follow.
                        payment.deposit?.let { deposit ->
                            Text(
                                deposit,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            if (payment.methods.isNotEmpty()) Spacer(Modifier.height(Space.sm))
                        }
                        // Methods can appear without a deposit, in which case there is no spacer
                        // above them.
                        if (payment.methods.isNotEmpty()) Tags(payment.methods)
                    }
                    orderIndex++
                }
                // Accepted insurances, with a match line for the user's own insurance.
                if (business.insurances.isNotEmpty()) {
                    GroupCard("بیمه‌های طرف قرارداد", orderIndex) {
                        // A null insurance slug skips the match line, leaving only the tag list.
                        val myInsurance = LocalMyInsuranceSlug.current
                        if (myInsurance != null) {
                            // acceptsInsurance decides both the match text and its color: a
                            // success color for the current theme when accepted, and the muted
                            // surface color otherwise.
                            val accepted = business.acceptsInsurance(myInsurance)
                            Text(
                                text = if (accepted) "بیمه شما را قبول می‌کند"
                                else "بیمه شما در این فهرست نیست؛ قبل از مراجعه هماهنگ کنید.",
                                color = if (accepted)
                                    if (LocalIsDarkTheme.current) SuccessColorDark else SuccessColor
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.height(Space.sm))
                        }
                        // Sorted by name so the tag order does not depend on the order in the
                        // data.
                        Tags(business.insurances.sortedBy { it.name }.map { it.name })
                        // Unclaimed businesses get an extra caution line under the tags.
                        if (!business.isClaimed) {
                            Spacer(Modifier.height(Space.sm))
                            Text(
                                "از منابع عمومی؛ قبل از مراجعه بیمه را چک کنید.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    orderIndex++
                }
                // The reviews section waits for the summary; until it arrives, the report card
                // takes its index.
                if (social.summary != null) {
                    ReviewsSection(
                        social = social,
                        cardIndex = orderIndex,
                        onWriteReview = onWriteReview,
                        onMoreReviews = onMoreReviews,
                        onReportReview = onReportReview,
                    )
                    orderIndex++
                }
                // Reports wrong information about the business.
                GroupCard(null, orderIndex, flushContent = {
                    LinkRow(
                        Lucide.Flag,
                        "گزارش اطلاعات نادرست",
                        actionLabel = if (!business.isClaimed)
                            "اطلاعات از منابع عمومی است و ممکن است قدیمی باشد"
                        else null,
                        accent = MaterialTheme.colorScheme.error,
                        titleColor = MaterialTheme.colorScheme.error,
                        onClick = onReport,
                    )
                })
            }
            // Bottom space leaves room for the sticky action bar, which overlays the end of the
            // column.
            Spacer(Modifier.height(88.dp + Space.md))
            // Adds the navigation bar inset so the last card clears the system bar.
            Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        }
        // The pinned bar stays outside the refreshing content so the pull gesture does not
        // move it.
        PinnedDetailBar(business, collapse, state.isSaved, onBack, onShare, onToggleSave)
        // `picked` is null when no slot is picked. This bar is drawn after the pinned bar and
        // outside the scrolling column.
        StickyActionBar(business, onBook, signedIn = state.isSignedIn, picked = state.selectedSlot?.time)
    }
}

/**
 * DetailContent compares the notice message against this exact text and hides the notice card when
 * they match.
 */
const val BOOKING_BLOCKED_NOTICE =
    "پذیرش نوبت جدید برای این کسب‌وکار موقتاً غیرفعال است."

const val VERIFIED_ID = "verified"

/** The notice of a claimed business that takes no online bookings. */
internal val claimedBookingContent: @Composable ColumnScope.() -> Unit =
    ComposableSingletonsClientBusinessDetailScreenKt.onlineBookingOffNotice
