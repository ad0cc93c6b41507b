/*
 * Holds the explore screen's single ExploreState and changes it in response to UI calls, persisted
 * preferences and network results. Filter, area, sort and query setters update the state and then
 * call search, which cancels any running search or page load, marks loading, snapshots the state,
 * and fetches the first result page alongside a featured request. loadMore appends later pages
 * from the same snapshot, skipping ids already shown. The init block mirrors preference flows into
 * the state and starts the first search only after the default area has been resolved from the
 * recent city codes.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.location.CityCatalog
import xyz.garrira.javid.belvirio.core.location.LocationResult
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.core.prefs.ALL_IRAN
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository
import xyz.garrira.javid.belvirio.feature.discovery.CategoryGroup

/**
 * Page size shared by the first-page fetch and every loadMore request, so appended pages continue
 * the same page numbering.
 */
private const val PAGE_SIZE = 20

/**
 * The featured request asks for up to 10 claimed businesses, but search then keeps only those that
 * are claimed and booking-enabled, so the strip can show fewer.
 */
private const val FEATURED_SIZE = 10

/**
 * Only updateQuery debounces: each keystroke cancels the previous searchJob while it is still in
 * delay, so the request goes out once typing pauses for 350 ms.
 */
private const val SEARCH_DEBOUNCE_MS = 350L

/**
 * Owns the explore feed's state and search behaviour.
 *
 * Debounces typed searches and paginates the latest requested query/filter/sort.
 */
class ExploreViewModel(
    private val businessRepository: BusinessRepository,
    private val preferences: ClientPreferences,
    private val cities: CityCatalog,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {
    /**
     * All writes go through update, so the preference collectors and the search jobs each change
     * only their own fields without overwriting one another.
     */
    private val _state = MutableStateFlow(ExploreState())
    val state: StateFlow<ExploreState> = _state.asStateFlow()

    /**
     * search cancels both jobs, so a page load started for older filters can never append to a
     * newer result list.
     */
    private var searchJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        // Track saved businesses live.
        viewModelScope.launch(dispatcher) {
            preferences.savedBusinessIds.collect { ids ->
                _state.update { it.copy(savedIds = ids) }
            }
        }
        viewModelScope.launch(dispatcher) {
            preferences.recentSearches.collect { searches ->
                _state.update { it.copy(recentSearches = searches) }
            }
        }
        // Auto-applies the user's own insurance through withMyInsurance and searches only when the
        // effective filter actually changed. For example, with category ALL no insurance is
        // applied, so no extra search runs.
        viewModelScope.launch(dispatcher) {
            preferences.myInsuranceSlug.collect { insurance ->
                val previousInsurance = _state.value.insuranceSlug
                _state.update { it.copy(myInsuranceSlug = insurance).withMyInsurance() }
                if (_state.value.insuranceSlug != previousInsurance) search()
            }
        }
        // A failed request leaves the insurance list empty, so selectedInsurance stays null.
        viewModelScope.launch(dispatcher) {
            // On failure the insurance list is left as it is.
            when (val response = businessRepository.getInsurances()) {
                is ApiResponse.Success -> _state.update { it.copy(insurances = response.data.map { dto -> dto.toDomain() }) }
                is ApiResponse.Error -> Unit
            }
        }
        // The last chosen city becomes the default; with none recorded, search everywhere.
        viewModelScope.launch(dispatcher) {
            // first reads a single emission; the first code in the list is taken as the latest
            // city.
            val recent = preferences.recentCityCodes.first()
            val code = recent.firstOrNull()
            val area =
                when {
                    // The ALL_IRAN code, or a code that cities.city cannot resolve, falls back to
                    // searching anywhere.
                    code == null || code == ALL_IRAN -> SearchArea.Anywhere
                    else -> cities.city(code)?.first?.toArea() ?: SearchArea.Anywhere
                }
            _state.update {
                it.copy(
                    area = area,
                    recentCityCodes = recent,
                    needsCityPick = recent.isEmpty(),
                )
            }
            // The first search runs once the default area is known.
            search()
        }
        // Keep the recently-used cities current.
        viewModelScope.launch(dispatcher) {
            // Unlike the one-shot read above, this keeps recentCityCodes updated for the whole
            // life of the view model.
            preferences.recentCityCodes.collect { codes ->
                _state.update { it.copy(recentCityCodes = codes) }
            }
        }
    }

    /** Pick a city to search in and remember it. */
    fun selectCity(area: SearchArea) {
        // Any area that is not a City is stored as ALL_IRAN. The write is launched separately, so
        // the state update and the search below do not wait for it.
        viewModelScope.launch(dispatcher) { preferences.selectCity((area as? SearchArea.City)?.code ?: ALL_IRAN) }
        _state.update { it.copy(needsCityPick = false) }
        selectArea(area)
    }

    /** Mark the location as being resolved. */
    fun onLocating() {
        _state.update { it.copy(locationStatus = LocationStatus.Locating) }
    }

    /**
     * Only a successful fix changes the area, switches the sort to distance and searches. Every
     * failure case only records the status, leaving the current area and results in place.
     */
    fun onLocationResult(result: LocationResult) {
        when (result) {
            is LocationResult.Success ->
                _state.update {
                    it.copy(
                        area = SearchArea.NearMe(result.latitude, result.longitude),
                        locationStatus = LocationStatus.Granted,
                        sort = SortMode.DISTANCE,
                    )
                }.also { search() }

            LocationResult.PermissionDenied -> {
                _state.update { it.copy(locationStatus = LocationStatus.Denied) }
            }

            LocationResult.Disabled -> {
                _state.update { it.copy(locationStatus = LocationStatus.Disabled) }
            }

            LocationResult.Unavailable -> {
                _state.update { it.copy(locationStatus = LocationStatus.Unavailable) }
            }
        }
    }

    /**
     * Anywhere and City reset the sort to recommended, Picked forces distance, and any other area
     * such as NearMe keeps the sort already chosen.
     */
    fun selectArea(area: SearchArea) {
        _state.update {
            it.copy(
                area = area,
                sort =
                    when (area) {
                        SearchArea.Anywhere, is SearchArea.City -> SortMode.RECOMMENDED
                        // Picked areas are explicitly distance areas.
                        is SearchArea.Picked -> SortMode.DISTANCE
                        else -> it.sort
                    },
            )
        }
        search()
    }

    /**
     * Search around a point picked by the user.
     *
     * Like near-me, a picked point also switches the sort to distance.
     */
    fun searchAround(latitude: Double, longitude: Double, radiusKm: Double) {
        _state.update {
            it.copy(
                area = SearchArea.Picked(latitude, longitude),
                radiusKm = radiusKm,
                sort = SortMode.DISTANCE,
            )
        }
        search()
    }

    /**
     * Searches even when the radius has no effect, because fetch sends it only for non-city areas
     * that have a location.
     */
    fun selectRadius(km: Double) {
        _state.update { it.copy(radiusKm = km) }
        search()
    }

    /** Update the query as the user types and debounce the request. */
    fun updateQuery(query: String) {
        _state.update { it.copy(query = query) }
        search(debounce = true)
    }

    /** Submit the query immediately and add it to recent searches. */
    fun submitSearch(query: String) {
        _state.update { it.copy(query = query) }
        search()
        rememberQuery()
    }

    fun rememberQuery() {
        // Trimmed, and anything shorter than two characters is not stored. For example, " a "
        // becomes "a" and is ignored.
        val query = _state.value.query.trim()
        if (query.length >= 2) viewModelScope.launch(dispatcher) { preferences.addRecentSearch(query) }
    }

    fun clearRecentSearches() {
        viewModelScope.launch(dispatcher) { preferences.clearRecentSearches() }
    }

    fun selectCategory(group: CategoryGroup) {
        // Reselecting the current group is a no-op, so it neither clears the insurance filter nor
        // searches again.
        if (group == _state.value.category) return
        // The chosen insurance survives only if the new group supports insurance; withMyInsurance
        // may then fill in the user's own. Switching to a non-insurance category clears the
        // filter, and switching back re-applies the user's insurance unless they opted out.
        _state.update {
            it.copy(
                category = group,
                insuranceSlug = it.insuranceSlug.takeIf { group.supportsInsurance },
            ).withMyInsurance()
        }
        search()
    }

    fun selectInsurance(slug: String?) {
        // insuranceOptedOut records that the user removed the filter explicitly.
        _state.update { it.copy(insuranceSlug = slug, insuranceOptedOut = slug == null) }
        search()
    }

    fun saveMyInsurance(slug: String?) {
        viewModelScope.launch(dispatcher) { preferences.setMyInsuranceSlug(slug) }
    }

    fun toggleOnlyOnline() {
        _state.update { it.copy(onlyOnline = !it.onlyOnline) }
        search()
    }

    fun selectSort(sort: SortMode) {
        // Ignores the current sort so no redundant search runs.
        if (sort == _state.value.sort) return
        _state.update { it.copy(sort = sort) }
        search()
    }

    fun clearFilters() {
        _state.update {
            // Also resets the opt-out flag, so a later category choice can auto-apply the user's
            // insurance again. Area, radius and sort are left unchanged.
            it.copy(category = CategoryGroup.ALL, insuranceSlug = null, insuranceOptedOut = false, query = "", onlyOnline = false)
        }
        search()
    }

    /**
     * Uses isRefreshing instead of isLoading, so the current results stay on screen during the
     * reload.
     */
    fun refresh() = search(isRefresh = true)

    /** Toggle a business in/out of the local favorites list. */
    fun toggleSaved(id: Long) {
        viewModelScope.launch(dispatcher) { preferences.toggleSavedBusiness(id) }
    }

    /** Start a fresh search, cancelling any in-flight search or page load. */
    private fun search(
        debounce: Boolean = false,
        isRefresh: Boolean = false,
    ) {
        searchJob?.cancel()
        loadMoreJob?.cancel()
        searchJob =
            viewModelScope.launch(dispatcher) {
                // delay is cancellable, so a newer search() call during the wait drops this
                // request entirely.
                if (debounce) delay(SEARCH_DEBOUNCE_MS)

                _state.update {
                    it.copy(
                        isLoading = !isRefresh,
                        isLoadingMore = false,
                        isRefreshing = isRefresh,
                        errorMessage = null,
                    )
                }

                // Taken after the loading flags are set, so both requests use the same filters.
                // Any later state change starts a new search that cancels this job.
                val snapshot = _state.value
                // Load featured providers in parallel with the visible result page.
                val featured = async {
                    // Featured results are skipped when onlyOnline is on. Otherwise they ignore
                    // the typed query and ask only for claimed businesses.
                    if (snapshot.onlyOnline) null else fetch(snapshot, page = 1, pageSize = FEATURED_SIZE, onlyClaimed = true, ignoreQuery = true)
                }
                val response = fetch(snapshot, page = 1, pageSize = PAGE_SIZE, onlyClaimed = snapshot.onlyOnline)
                // Awaiting here lets results and featured be written in a single state update.
                val featuredResponse = featured.await()
                when (response) {
                    is ApiResponse.Success ->
                        _state.update {
                            // A failed featured request yields an empty strip without setting
                            // errorMessage; only the main response decides success or error.
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                results = response.data.results.map { dto -> dto.toDomain() },
                                featured =
                                    (featuredResponse as? ApiResponse.Success)
                                        ?.data
                                        ?.results
                                        ?.map { dto -> dto.toDomain() }
                                        ?.filter { business -> business.isClaimed && business.bookingEnabled }
                                        ?: emptyList(),
                                totalCount = response.data.count,
                                nextPage = response.data.next,
                            )
                        }

                    is ApiResponse.Error ->
                        _state.update {
                            // On error the previous results and featured lists are kept; only the
                            // loading flags and the message change.
                            it.copy(isLoading = false, isRefreshing = false, errorMessage = response.message)
                        }
                }
            }
    }

    /** Append the next page for the latest successful query/filter/sort. */
    fun loadMore() {
        // Reuses the filters of the current state, which match the last search unless a new search
        // is still in progress. That case is blocked by the isLoading check below.
        val snapshot = _state.value
        val page = snapshot.nextPage ?: return
        // Stops when there is no next page, a first-page load is running, or another page load is
        // active.
        if (snapshot.isLoading || snapshot.isLoadingMore || loadMoreJob?.isActive == true) return

        loadMoreJob =
            viewModelScope.launch(dispatcher) {
                _state.update { it.copy(isLoadingMore = true) }

                when (val response = fetch(snapshot, page = page, pageSize = PAGE_SIZE, onlyClaimed = snapshot.onlyOnline)) {
                    is ApiResponse.Success ->
                        _state.update { current ->
                            val existingIds = current.results.mapTo(mutableSetOf()) { it.id }
                            // Items already present are dropped by id. For example, if the list
                            // shifts on the server and page 2 repeats id 7 from page 1, id 7
                            // appears once.
                            current.copy(
                                isLoadingMore = false,
                                results =
                                    current.results + response.data.results.map { it.toDomain() }.filter { it.id !in existingIds },
                                nextPage = response.data.next,
                            )
                        }

                    // Pagination is best-effort: keep the visible, complete page usable.
                    is ApiResponse.Error -> _state.update { it.copy(isLoadingMore = false) }
                }
            }
    }

    /**
     * Translates the state into request parameters. A City area sends its code and no coordinates;
     * other areas send coordinates, and the radius only when hasLocation is true. An empty or
     * blank query is sent as null.
     */
    private suspend fun fetch(
        state: ExploreState,
        page: Int,
        pageSize: Int,
        onlyClaimed: Boolean,
        ignoreQuery: Boolean = false,
    ): ApiResponse<PaginatedResponseDto<BusinessDto>> = businessRepository.getClientBusinesses(
            page = page,
            pageSize = pageSize,
            search = if (ignoreQuery) null else state.query.trim().takeIf(String::isNotEmpty),
            category = state.category.key,
            insuranceSlug = state.insuranceSlug,
            lat = state.area.takeUnless { it is SearchArea.City }?.latitude,
            lng = state.area.takeUnless { it is SearchArea.City }?.longitude,
            // A city search is "within that city", not "within a radius of its centre".
            radiusKm = state.radiusKm.takeIf { state.hasLocation && state.area !is SearchArea.City },
            cityCode = (state.area as? SearchArea.City)?.code,
            onlyClaimed = onlyClaimed,
            sort = state.sort.apiValue,
        )
}
