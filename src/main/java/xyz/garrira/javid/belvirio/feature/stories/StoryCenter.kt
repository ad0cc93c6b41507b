/*
 * Keeps the story viewer's state as flows: story rings for a feed, businesses with active stories,
 * seen ids and the business being viewed. refreshFeed and refresh fetch on a background scope and
 * publish only successful results. open, finished and close move through a viewing queue.
 * openBusinessPage closes the viewer before emitting a one-shot event.
 */
package xyz.garrira.javid.belvirio.feature.stories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.domain.BusinessRepository

class StoryCenter(private val api: StoryApi, private val businessRepository: BusinessRepository) {
    /**
     * Last city and visitor-token pair fetched; a different pair skips the one-minute wait.
     */
    private var feedKey: Pair<Int?, String?>? = null
    private var lastFeed = 0L
    private var lastRefresh = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _activeIds = MutableStateFlow<Set<Long>>(emptySet())
    val activeIds: StateFlow<Set<Long>> = _activeIds.asStateFlow()

    private val _viewing = MutableStateFlow<Long?>(null)
    val viewing: StateFlow<Long?> = _viewing.asStateFlow()

    private val _rings = MutableStateFlow<List<StoryRingDto>>(emptyList())
    val rings: StateFlow<List<StoryRingDto>> = _rings.asStateFlow()

    private val _seen = MutableStateFlow<Set<Long>>(emptySet())
    val seen: StateFlow<Set<Long>> = _seen.asStateFlow()

    /**
     * Ids to show after the current one, in order; open replaces it and close empties it.
     */
    private var queue: List<Long> = emptyList()

    fun refreshFeed(cityCode: Int?, nowMillis: Long) {
        val visitorToken = PreferencesManager.getVisitorToken()
        val key = Pair(cityCode, visitorToken)
        // Same key at 0 ms and 59,999 ms skips; at 60,000 ms it fetches. The time is stored before
        // the request, so a failed fetch also blocks calls for a minute.
        if (key == feedKey && (nowMillis - lastFeed) < 60_000L) return
        feedKey = key
        lastFeed = nowMillis
        scope.launch {
            val result = api.feed(cityCode, visitorToken)
            if (result is ApiResponse.Success) {
                _rings.value = result.data.rings
            }
        }
    }

    fun refresh(nowMillis: Long) {
        // No key here, so any call within a minute of the last one is skipped.
        if ((nowMillis - lastRefresh) < 60_000L) return
        lastRefresh = nowMillis
        scope.launch {
            val result = api.active()
            if (result is ApiResponse.Success) {
                _activeIds.value = result.data.businessIds.toSet()
            }
        }
    }

    fun open(businessId: Long, then: List<Long> = emptyList()) {
        queue = then
        _viewing.value = businessId
    }

    fun close() {
        queue = emptyList()
        _viewing.value = null
    }

    fun finished(businessId: Long) {
        markSeen(businessId)
        // Queue [5, 9] views 5 and leaves [9]; an empty queue ends viewing.
        val next = queue.firstOrNull()
        if (next != null) {
            queue = queue.drop(1)
            _viewing.value = next
        } else {
            close()
        }
    }

    fun markSeen(businessId: Long) {
        _seen.value = _seen.value + businessId
    }

    fun markGone(businessId: Long) {
        // The business is also marked seen.
        _activeIds.value = _activeIds.value - businessId
        _seen.value = _seen.value + businessId
    }

    // Business id 0 stands for the platform's own stories.
    suspend fun load(businessId: Long): ApiResponse<BusinessStoriesDto> {
        return if (businessId == PLATFORM_STORY_ID) api.platform() else api.forBusiness(businessId, PreferencesManager.getVisitorToken())
    }

    suspend fun follow(businessId: Long): Boolean? {
        // Null means no token and no request; false means the request did not succeed.
        val token = PreferencesManager.getVisitorToken() ?: return null
        val result = businessRepository.setFollowing(token, businessId, true)
        return result is ApiResponse.Success
    }

    /**
     * With replay 0, an id emitted while nothing collects is lost; the one-slot buffer lets
     * tryEmit succeed without suspending.
     */
    private val _openBusiness = MutableSharedFlow<Long>(replay = 0, extraBufferCapacity = 1)
    val openBusiness: SharedFlow<Long> = _openBusiness.asSharedFlow()

    fun openBusinessPage(businessId: Long) {
        close()
        _openBusiness.tryEmit(businessId)
    }
}
