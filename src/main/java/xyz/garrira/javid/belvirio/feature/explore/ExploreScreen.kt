package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.background
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CloudOff
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SearchX
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.config.OWNER_LANDING_URL
import xyz.garrira.javid.belvirio.core.config.OwnerInviteAction
import xyz.garrira.javid.belvirio.core.config.ownerInviteAction
import xyz.garrira.javid.belvirio.core.location.LocationResult
import xyz.garrira.javid.belvirio.core.location.rememberLocationRequester
import xyz.garrira.javid.belvirio.core.prefs.ALL_IRAN
import xyz.garrira.javid.belvirio.core.ui.components.PullToRefreshBox
import xyz.garrira.javid.belvirio.core.ui.components.map.mapBackground
import xyz.garrira.javid.belvirio.core.utils.openUrl
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoPlacement
import xyz.garrira.javid.belvirio.feature.discovery.BookableCard
import xyz.garrira.javid.belvirio.feature.discovery.CategoryGroup
import xyz.garrira.javid.belvirio.feature.discovery.OwnerAppGuideSheet
import xyz.garrira.javid.belvirio.feature.discovery.SectionTitle
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.StateMessage
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.feature.promo.PromoStrip
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme

/**
 * Chooses the screen layout: when true, the results sit in a draggable sheet over the map; when
 * false, a plain full-height list is shown with no pin selection, and its empty-state widen action
 * does nothing.
 */
const val MAP_ENABLED = true
/**
 * Top-corner radius of the sheet and promo strip, scaled by 1 - sheetFraction so the corners
 * flatten to 0dp once the sheet merges with the top.
 */
val SHEET_CORNER = 24.dp
val ROW_DIVIDER_INSET = 84.dp
const val OWNER_ROW_INDEX = 4
/**
 * Share of the available box height used for the half-open stop; it also gives the map's initial
 * progress of 1 - 0.44 = 0.56 when the sheet is not collapsed.
 */
const val SHEET_HALF_FRACTION = 0.44f
/**
 * Sheet offset below which the merge with the top begins; sheetFraction is measured against this
 * distance in pixels.
 */
val MERGE_DISTANCE = 56.dp

@Composable
fun ExploreScreen(
    onNavigateToDetail: (Long) -> Unit,
    bottomPadding: Dp,
    viewModel: ExploreViewModel = koinViewModel(),
) {
    // Each new view-model state recomposes the screen, and every sheet and list below reads from
    // this one snapshot.
    val state by viewModel.state.collectAsState()
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Each flag is local UI state that controls one sheet. The city picker can also open from
    // state.needsCityPick, independent of this flag.
    var showCityPicker by remember { mutableStateOf(false) }
    var showInsuranceSheet by remember { mutableStateOf(false) }
    var showFilterSheet by remember { mutableStateOf(false) }
    var showOwnerGuide by remember { mutableStateOf(false) }
    var searchFocused by remember { mutableStateOf(false) }
    // Selection shared by the list and the map pins; cleared once it drops out of the results.
    val selectedId = remember { mutableStateOf<Long?>(null) }

    // Asks ownerInviteAction each time it is invoked, then either shows the in-app guide sheet or
    // opens the landing URL in a browser, so the choice is not cached here.
    val onOwnerInvite: () -> Unit = {
        when (ownerInviteAction()) {
            OwnerInviteAction.SHOW_IN_APP_GUIDE -> showOwnerGuide = true
            OwnerInviteAction.OPEN_LANDING_URL -> openUrl(OWNER_LANDING_URL)
        }
    }
    // The view model's rememberQuery is called before navigation, so it runs while this screen
    // still holds the current query.
    val openDetail: (Long) -> Unit = { id ->
        viewModel.rememberQuery()
        onNavigateToDetail(id)
    }
    // Passes the query to the view model, then clears focus from the search field.
    val submitSearch: (String) -> Unit = { q ->
        viewModel.submitSearch(q)
        focusManager.clearFocus()
    }
    // Closes the city picker only on a successful fix. Any other result still goes to the view
    // model, but a picker that is already open stays open.
    val onLocationResult: (LocationResult) -> Unit = { result ->
        viewModel.onLocationResult(result)
        if (result is LocationResult.Success) showCityPicker = false
    }
    val requester = rememberLocationRequester(onLocationResult)
    // Tells the view model that locating has started before the platform request begins. The map's
    // busy flag reads LocationStatus.Locating from the state.
    val locate: () -> Unit = {
        viewModel.onLocating()
        requester.request()
    }

    // Paginate as the user scrolls near the tail.
    val listState = rememberLazyListState()
    // totalItemsCount counts every list item, including the title and any shimmer or footer rows.
    // With 20 items and the last visible index at 16, 16 >= 16 is true. With an empty list, the
    // missing index falls back to 0, and 0 >= -4 is true.
    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Keying on state.nextPage restarts the effect whenever a page lands. If the tail is still in
    // view after that, loadMore is asked again even though shouldLoadMore itself did not change.
    LaunchedEffect(shouldLoadMore, state.nextPage) {
        if (shouldLoadMore) viewModel.loadMore()
    }

    LaunchedEffect(state.results) {
        // Compares ids against the whole new result list, so a selection survives any refresh that
        // still contains it.
        if (state.results.none { it.id == selectedId.value }) selectedId.value = null
    }

    // The sheet state is shared by the layout, the map's height lambda, and the coroutines that
    // collapse the sheet on pin tap or area picking.
    val sheetState = rememberExploreSheetState()
    // True while the map is in area-picking mode. The map's toggle flips it, and running an area
    // search resets it.
    var pickingArea by remember { mutableStateOf(false) }
    // Fixed at false and used both here and in the ResultsList call, so the leading-row count
    // below matches the rows actually placed.
    val showFeatured = false

    // Selecting a pin scrolls its row into view, skipping the items above the results.
    val selectFromMap: (Long?) -> Unit = { id ->
        selectedId.value = id
        val index = if (id != null) state.results.indexOfFirst { it.id == id } else -1
        if (index >= 0) {
            // Counts the rows that ResultsList places ahead of the results: the title (1), the
            // featured title and strip when featured is shown (2); the location notice is not shown.
            // For example, with no featured rows, leading is 1, so result index 3 scrolls to list
            // item 4.
            val leading = 1 + (if (showFeatured) 2 else 0)
            // Both steps run in one coroutine: the sheet is asked to collapse, then the list
            // scrolls so the chosen row is at the top of the peeking strip.
            scope.launch {
                sheetState.moveTo(SheetStop.Collapsed)
                listState.animateScrollToItem(leading + index)
            }
        }
    }
    // Leaves picking mode and drops the selection before searching, because the old pins are about
    // to be replaced. Scrolling to item 0 shows the new title and first results.
    val searchMapArea: (MapArea) -> Unit = { area ->
        pickingArea = false
        selectedId.value = null
        viewModel.searchAround(area.center.latitude, area.center.longitude, area.radiusKm)
        scope.launch { listState.scrollToItem(0) }
    }

    // Converts the merge distance with the current density. At density 3, 56dp becomes 168px.
    val mergePx = with(LocalDensity.current) { MERGE_DISTANCE.toPx() }
    // 0 while the sheet sits below the merge distance, rising to 1 as it reaches the top.
    val sheetFraction by remember {
        // A NaN offset (before the sheet has a position) becomes Float.MAX_VALUE, which gives 0.
        // With mergePx 168, an offset of 84px gives 1 - 0.5 = 0.5, an offset of 0 gives 1, and
        // anything at or above 168 gives 0.
        derivedStateOf { (1f - (sheetState.offset.takeUnless { it.isNaN() } ?: Float.MAX_VALUE) / mergePx).coerceIn(0f, 1f) }
    }
    // Measured height of the sheet heading; the collapsed sheet peeks this plus a list strip.
    var headerHeight by remember { mutableStateOf(0.dp) }
    // Picks the map background colour for the current theme.
    val isDark = LocalIsDarkTheme.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The heading above the map receives sheetFraction, and callbacks that open the city
        // picker or filter sheet, edit or submit the query, record the search field's focus, and
        // select a category.
        Header(
            state,
            sheetFraction,
            true,
            { showCityPicker = true },
            viewModel::updateQuery,
            submitSearch,
            { searchFocused = it },
            { showFilterSheet = true },
            viewModel::selectCategory,
        )
        if (!MAP_ENABLED) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                ResultsList(
                    state = state,
                    listState = listState,
                    showFeatured = false,
                    showLocationNotice = false,
                    selectedId = null,
                    bottomPadding = bottomPadding,
                    onLocate = locate,
                    onOpenSettings = requester::openSettings,
                    onOpenDetail = openDetail,
                    onClearFilters = viewModel::clearFilters,
                    onRetry = viewModel::refresh,
                    onWiden = {},
                    onToggleSaved = viewModel::toggleSaved,
                    onOwnerInvite = onOwnerInvite,
                )
                // Recent searches cover the list while the empty search field has focus.
                if (searchFocused && state.query.isBlank()) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            SearchSuggestions(state.recentSearches, submitSearch, viewModel::clearRecentSearches)
                        }
                    }
                }
            }
        } else {
            // The map sits behind a draggable sheet holding the promo heading and the results list.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The half stop is a share of the box height. For example, 44% of 800dp is
                // 352dp.
                val halfHeight = maxHeight * SHEET_HALF_FRACTION
                // Peek height of the collapsed stop. For example, a 100dp heading gives 100dp plus
                // COLLAPSED_LIST_PEEK.
                val peek = headerHeight + COLLAPSED_LIST_PEEK
                // Pads the list by the part of the box the half-open sheet does not cover. For
                // example, an 800dp box gives a half height of 352dp and an inset of 448dp.
                val listBottomInset = maxHeight - halfHeight
                // Example: at sheetFraction 0.5, the corner radius is 24dp × 0.5 = 12dp.
                val corner = SHEET_CORNER * (1f - sheetFraction)
                // Captured here so the sheetHeight lambda and the size callback can convert pixels
                // to dp outside composition.
                val density = LocalDensity.current
                // Visible sheet height, clamped to the half stop.
                val sheetHeight: () -> Dp = {
                    val offset = sheetState.offset.takeUnless { it.isNaN() }
                    (if (offset == null) halfHeight else maxHeight - with(density) { offset.toDp() })
                        .coerceIn(0.dp, halfHeight)
                }
                // Map progress taken from the settled stop. For example, a 120dp peek in an 800dp
                // box gives 1 - 0.15 = 0.85; any other stop gives 0.56.
                val initialProgress = when (sheetState.settled) {
                    SheetStop.Collapsed -> 1f - peek / maxHeight
                    else -> 1f - SHEET_HALF_FRACTION
                }
                // The sheet background matches the screen background, and the gap beside the sheet
                // shrinks from 16dp to 0 as sheetFraction goes from 0 to 1.
                val sheetBg = MaterialTheme.colorScheme.background

                // Both stops add bottomPadding, so the peek and half heights are measured
                // above the bottom inset.
                ExploreSheetLayout(
                    sheetState,
                    peek + bottomPadding,
                    halfHeight + bottomPadding,
                    RoundedCornerShape(corner, corner, 0.dp, 0.dp),
                    sheetBg,
                    16.dp * (1f - sheetFraction),
                    Modifier.background(mapBackground(isDark)),
                    {
                        // Heading: the promo strip shrinks and fades out as the sheet merges with the top.
                        Column(
                            Modifier.onSizeChanged {
                                // Measures only while the sheet is fully unmerged. Once merging
                                // starts, the promo strip reports a scaled-down height, and using
                                // that would shrink the collapsed peek.
                                if (sheetFraction == 0f) headerHeight = with(density) { it.height.toDp() }
                            },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The promo strip shares the sheet's corner radius. Opening one of its
                            // entries goes through openDetail, so the query is remembered first.
                            PromoStrip(
                                PromoPlacement.EXPLORE,
                                openDetail,
                                RoundedCornerShape(corner, corner, 0.dp, 0.dp),
                                Modifier
                                    .clipToBounds()
                                    .layout { measurable, constraints ->
                                        val placeable = measurable.measure(constraints)
                                        // The reported height is scaled while the content is still
                                        // measured at full size. For example, a 120px strip at
                                        // fraction 0.25 reports 90px.
                                        val height = (placeable.height * (1f - sheetFraction)).roundToInt()
                                        // The strip is placed at the top-left, so the clipToBounds
                                        // above cuts off whatever lies below the reduced height.
                                        layout(placeable.width, height) { placeable.place(0, 0) }
                                    }
                                    .graphicsLayer { alpha = 1f - sheetFraction },
                            )
                            // The handle receives the same 1 - sheetFraction factor as the promo
                            // strip.
                            SheetHandle(1f - sheetFraction)
                        }
                    },
                    {
                        // Widening a search selects the largest entry of radiusOptionsKm. The
                        // list's bottom padding adds the inset on top of the navigation padding.
                        ResultsList(
                            state = state,
                            listState = listState,
                            showFeatured = showFeatured,
                            showLocationNotice = false,
                            selectedId = selectedId.value,
                            bottomPadding = bottomPadding + listBottomInset,
                            onLocate = locate,
                            onOpenSettings = requester::openSettings,
                            onOpenDetail = openDetail,
                            onClearFilters = viewModel::clearFilters,
                            onRetry = viewModel::refresh,
                            onWiden = { viewModel.selectRadius(radiusOptionsKm.last()) },
                            onToggleSaved = viewModel::toggleSaved,
                            onOwnerInvite = onOwnerInvite,
                        )
                    },
                    {
                        // The map receives the selection holder itself rather than its value, so
                        // it can read the live selection. Its busy flag is true only while
                        // location status is Locating.
                        ExploreMap(
                            state.results,
                            state.area,
                            state.radiusKm,
                            selectedId,
                            selectFromMap,
                            searchMapArea,
                            locate,
                            state.locationStatus == LocationStatus.Locating,
                            pickingArea,
                            {
                                // Turning picking mode on clears any selection and collapses the
                                // sheet. Turning it off changes nothing else.
                                pickingArea = !pickingArea
                                if (pickingArea) {
                                    selectedId.value = null
                                    scope.launch { sheetState.moveTo(SheetStop.Collapsed) }
                                }
                            },
                            initialProgress,
                            sheetHeight,
                            Modifier.fillMaxSize(),
                        )
                    },
                )

                // Recent searches cover the sheet while the search field is focused and empty.
                if (searchFocused && state.query.isBlank()) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            SearchSuggestions(state.recentSearches, submitSearch, viewModel::clearRecentSearches)
                        }
                    }
                }
            }
        }
    }

    // Opens on user request, or by itself whenever the state reports that a city must still be
    // picked.
    if (showCityPicker || state.needsCityPick) {
        // "Anywhere" is preselected as code 0 unless a city still has to be picked.
        val currentCode = (state.area as? SearchArea.City)?.code
            ?: ALL_IRAN.takeIf { state.area is SearchArea.Anywhere && !state.needsCityPick }
        // Dismissing while a city is still required selects Anywhere, so closing the picker never
        // leaves the requirement open. Picking an area closes the sheet and jumps the list to the
        // top.
        CityPickerSheet(
            currentCode,
            state.recentCityCodes,
            {
                showCityPicker = false
                if (state.needsCityPick) viewModel.selectCity(SearchArea.Anywhere)
            },
            { area ->
                viewModel.selectCity(area)
                showCityPicker = false
                scope.launch { listState.scrollToItem(0) }
            },
        )
    }
    // The save action passes the currently selected insurance slug, which may be null, to
    // saveMyInsurance.
    if (showFilterSheet) {
        FilterSheet(
            state,
            { showFilterSheet = false },
            viewModel::selectRadius,
            viewModel::selectSort,
            viewModel::toggleOnlyOnline,
            { showInsuranceSheet = true },
            { viewModel.saveMyInsurance(state.insuranceSlug) },
            viewModel::clearFilters,
        )
    }
    // Choosing an insurance closes only this sheet; the filter sheet stays open underneath.
    if (showInsuranceSheet) {
        InsuranceSheet(
            state.insurances,
            state.insuranceSlug,
            { showInsuranceSheet = false },
            { slug ->
                viewModel.selectInsurance(slug)
                showInsuranceSheet = false
            },
        )
    }
    if (showOwnerGuide) {
        OwnerAppGuideSheet({ showOwnerGuide = false })
    }
}

/**
 * Joins a category term with an area phrase. For example, a city search appends the city's label
 * to the term. An Anywhere search with a non-blank query shows a generic search-results title
 * instead of the all-centres phrase. Both when expressions list every case, so a new category or
 * area needs a branch here.
 */
fun resultsTitle(state: ExploreState): String {
    val term = when (state.category) {
        CategoryGroup.ALL -> "مراکز"
        CategoryGroup.MEDICAL -> "مراکز پزشکی"
        CategoryGroup.DENTAL -> "مراکز دندان‌پزشکی"
        CategoryGroup.BEAUTY -> "مراکز زیبایی"
        CategoryGroup.HEALTH -> "مراکز سلامت و مشاوره"
        CategoryGroup.PROFESSIONAL -> "مراکز خدمات حرفه‌ای"
        CategoryGroup.EDUCATION -> "مراکز آموزش و ورزش"
    }
    return when (val area = state.area) {
        is SearchArea.NearMe -> "$term نزدیک شما"
        is SearchArea.City -> "$term در ${area.label}"
        is SearchArea.Picked -> "$term در این محدوده"
        SearchArea.Anywhere -> if (state.query.isNotBlank()) "نتایج جستجو" else "همه $term"
    }
}

// Counts the active insurance and online-only filters.
fun ExploreState.extraFilterCount(): Int =
    listOf(insuranceSlug != null, onlyOnline).count { it }

/** The results list: optional location notice, title, optional featured strip, then the
 * loading, error, empty or result rows. */
@Composable
fun ResultsList(
    state: ExploreState,
    listState: LazyListState,
    showFeatured: Boolean,
    showLocationNotice: Boolean,
    selectedId: Long?,
    bottomPadding: Dp,
    onLocate: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onClearFilters: () -> Unit,
    onRetry: () -> Unit,
    onWiden: () -> Unit,
    onToggleSaved: (Long) -> Unit,
    onOwnerInvite: () -> Unit,
) {
    // Pulling down calls onRetry, and the indicator follows state.isRefreshing rather than a local
    // flag.
    PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRetry) {
        // The list state belongs to ExploreScreen, which reads it for pagination and drives it for
        // pin selection and scroll-to-top.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = bottomPadding + Space.xl),
        ) {
            // Location onboarding / blocked notice.
            if (showLocationNotice && !state.hasLocation) {
                // Placed ahead of the title. The leading-row count in selectFromMap assumes this
                // notice is hidden, which holds because both callers pass false.
                item(key = "location-notice") { LocationNotice(state.locationStatus, onLocate, onOpenSettings) }
            }

            // The count is omitted while loading or after an error. The clear button appears only
            // when filters are active.
            item(key = "results-title") {
                // Title from category + area; the count only once data has settled.
                SectionTitle(
                    resultsTitle(state),
                    Modifier.padding(Space.page, Space.xs, Space.sm, Space.xs),
                    if (!state.isLoading && state.errorMessage == null) {
                        "${toPersianDigits(state.totalCount)} نتیجه"
                    } else null,
                    if (state.hasActiveFilters) {
                        { TextButton(onClick = onClearFilters) { Text("پاک کردن") } }
                    } else null,
                )
            }

            // Adds exactly two items, the title and the strip, which is the 2 counted in
            // selectFromMap.
            if (showFeatured) {
                item(key = "featured-title") {
                    // The label adds a near-you phrase only when the state has a location.
                    val label = if (state.hasLocation) "نوبت آنلاین در نزدیکی شما" else "نوبت آنلاین"
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(Space.page, Space.sm, Space.page, Space.sm),
                    )
                }
                item(key = "featured") {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = Space.page),
                        horizontalArrangement = Arrangement.spacedBy(Space.md),
                        modifier = Modifier.padding(bottom = Space.md),
                    ) {
                        // Items are keyed by id, and Compose rejects duplicate keys, so featured
                        // ids must be unique.
                        items(state.featured, key = { it.id }) { b ->
                            BookableCard(business = b, onOpen = { onOpenDetail(b.id) })
                        }
                    }
                }
            }

            // ── List (skeleton → inline error → empty → rows). ──
            if (state.isLoading) {
                // Loading takes priority: six placeholder rows keyed shimmer-0 to shimmer-5 are
                // shown even if older results exist.
                items(6, key = { "shimmer-$it" }) { RowShimmer() }
            } else if (state.errorMessage != null && state.results.isEmpty()) {
                // The error row is shown only when there are no results. With results present, an
                // error leaves the rows visible.
                item(key = "error") {
                    StateMessage(
                        Lucide.CloudOff,
                        "ارتباط برقرار نشد",
                        state.errorMessage ?: "",
                        "تلاش دوباره",
                        onRetry,
                    )
                }
            } else if (state.results.isEmpty()) {
                item(key = "empty") {
                    // Bigger radius only helps a radius search.
                    val area = state.area
                    // A larger radius is offered only for NearMe or Picked searches below the
                    // largest radius option. Otherwise the action falls back to clearing filters.
                    val canWiden = (area is SearchArea.NearMe || area is SearchArea.Picked) &&
                        state.radiusKm < radiusOptionsKm.last()
                    StateMessage(
                        Lucide.SearchX,
                        "نتیجه‌ای پیدا نشد",
                        if (canWiden) "محدوده را بزرگ‌تر یا فیلترها را عوض کنید."
                        else "عبارت دیگری امتحان کنید یا فیلترها را بردارید.",
                        if (canWiden) {
                            "جستجو تا ${toPersianDigits(radiusOptionsKm.last().toInt())} کیلومتر"
                        } else "پاک کردن فیلترها",
                        if (canWiden) onWiden else onClearFilters,
                    )
                }
            } else {
                // Rows are keyed by business id so they keep their state across reloads. Each
                // row's content is built from the full result list, the state, the current
                // selection, and the callbacks, then invoked with this scope and the row's index.
                itemsIndexed(state.results, key = { _, b -> b.id }) { index, business ->
                    ResultsListIndexedItemContent(
                        items = state.results,
                        state = state,
                        selectedId = selectedId,
                        onToggleSaved = { onToggleSaved(it.id) },
                        onOpenDetail = { onOpenDetail(it.id) },
                        onOwnerInvite = onOwnerInvite,
                    )(this, index)
                }
                // The loading-more footer appears only below real rows, never with placeholders or
                // the error or empty message.
                if (state.isLoadingMore) {
                    item(key = "more", content = ComposableSingletonsExploreScreenKt.loadingMoreItem)
                }
            }
        }
    }
}
