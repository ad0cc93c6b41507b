/*
 * Loads and edits the social data of one business: its showcase, review summary, paged reviews and
 * the visitor's own review. load stores the id and starts independent requests. Each request
 * merges only its own fields into one StateFlow through update. Commands refuse to run again while
 * their flags in that state are set, and they report outcomes as one-shot messages. The visitor
 * token is read from preferences on each call.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.round
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.BusinessSocialApi
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * This is the upper bound on trimmed review length; saveReview drops longer text without a request
 * or a message.
 */
const val MAX_REVIEW_TEXT = 1000

// The categories offered when a visitor reports a review: code to label.
val reviewReportReasons: List<Pair<String, String>> =
  listOf(
    "SPAM" to "تبلیغ یا هرزنامه",
    "INAPPROPRIATE" to "محتوای نامناسب یا توهین‌آمیز",
    "MISLEADING" to "اطلاعات نادرست یا گمراه‌کننده",
    "IMPERSONATION" to "جعل هویت",
    "ILLEGAL" to "محتوای غیرقانونی",
    "OTHER" to "سایر",
  )

// "۴٫۵" — one decimal, Persian digits and the Arabic decimal separator.
fun formatRatingAverage(avg: Double): String {
  // Rounding to tenths before splitting lets the digit carry: 4.46 gives 45 and "4٫5", and 4.96
  // gives 50 and "5٫0". kotlin.math.round breaks ties to even, so 4.25 gives 42 and "4٫2".
  val tenths = round(avg * 10).toInt()
  return "${tenths / 10}٫${tenths % 10}".toPersianDigits()
}

class BusinessSocialViewModel(
    private val api: BusinessSocialApi,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {
    /**
     * Stays zero until load runs, and every request uses it, so load must come before the other
     * public methods.
     */
    private var businessId = 0L

    private val _state = MutableStateFlow(BusinessSocialState())
    val state: StateFlow<BusinessSocialState> = _state.asStateFlow()

    /**
     * BUFFERED lets send return without a collector present; receiveAsFlow delivers each message
     * once, to one collector.
     */
    private val _messages = Channel<DetailMessage>(Channel.BUFFERED)
    val messages: Flow<DetailMessage> = _messages.receiveAsFlow()
    /**
     * The page to request next: loadReviews resets it to 1, page 1 arriving sets it to 2, and each
     * successful loadMoreReviews advances it.
     */
    private var nextReviewPage = 1

    fun load(id: Long) {
        businessId = id
        loadShowcase()
        loadReviews()
        refreshAccount()
    }

    private fun loadShowcase() {
        viewModelScope.launch(dispatcher) {
            when (val response = api.showcase(businessId)) {
                is ApiResponse.Success -> _state.update {
                    it.copy(
                        portfolio = response.data.portfolio,
                        certificates = response.data.certificates,
                    )
                }

                is ApiResponse.Error -> Unit
            }
        }
    }

    private fun loadReviews() {
        viewModelScope.launch(dispatcher) {
            val summary = (api.reviewSummary(businessId) as? ApiResponse.Success)?.data
            _state.update { it.copy(summary = summary) }
        }
        viewModelScope.launch(dispatcher) {
            // Reset before the request, so a reload after a save or delete starts paging again
            // from the first page.
            nextReviewPage = 1
            when (val response = api.reviews(businessId, 1)) {
                is ApiResponse.Success -> {
                    nextReviewPage = 2
                    _state.update {
                        // Any non-null next link from the server allows further loadMoreReviews
                        // calls.
                        it.copy(reviews = response.data.results, hasMoreReviews = response.data.next != null)
                    }
                }

                is ApiResponse.Error -> {
                    _state.update { it.copy(reviews = emptyList(), hasMoreReviews = false) }
                }
            }
        }
    }

    fun loadMoreReviews() {
        val current = _state.value
        if (!current.hasMoreReviews || current.isLoadingMoreReviews) return
        viewModelScope.launch(dispatcher) {
            // With the default Main.immediate dispatcher and a main-thread caller, this runs
            // before loadMoreReviews returns, so a quick second call sees the flag and stops.
            _state.update { it.copy(isLoadingMoreReviews = true) }
            when (val response = api.reviews(businessId, nextReviewPage)) {
                is ApiResponse.Success -> {
                    nextReviewPage++
                    _state.update {
                        // Drops incoming reviews that are already listed, because pages can shift:
                        // holding ids 1 to 10 and receiving 10 to 19 appends only 11 to 19.
                        val existingIds = it.reviews.mapTo(mutableSetOf()) { review -> review.id }
                        val uniqueIncoming = response.data.results.filter { review -> review.id !in existingIds }
                        it.copy(
                            reviews = it.reviews + uniqueIncoming,
                            hasMoreReviews = response.data.next != null,
                            isLoadingMoreReviews = false,
                        )
                    }
                }

                is ApiResponse.Error -> {
                    // nextReviewPage is left as it was, so the next call asks for the same page
                    // again.
                    _state.update { it.copy(isLoadingMoreReviews = false) }
                    _messages.send(DetailMessage.Error(response.message))
                }
            }
        }
    }

    fun refreshAccount() {
        viewModelScope.launch(dispatcher) {
            val token = preferences.visitorToken.first()
            if (token == null) {
                _state.update { it.copy(isSignedIn = false, myReview = null, isLoadingMyReview = false) }
                return@launch
            }

            _state.update { it.copy(isSignedIn = true, isLoadingMyReview = true) }
            when (val response = api.myReview(token, businessId)) {
                is ApiResponse.Success -> _state.update { it.copy(myReview = response.data, isLoadingMyReview = false) }
                is ApiResponse.Error -> if (response.code == 401) {
                    preferences.setVisitorToken(null)
                    _state.update { it.copy(isSignedIn = false, myReview = null, isLoadingMyReview = false) }
                } else {
                    _state.update { it.copy(myReview = null, isLoadingMyReview = false) }
                }
            }
        }
    }

    fun saveReview(rating: Int, text: String, onDone: () -> Unit) {
        if (_state.value.isSavingReview) return
        val cleanText = text.trim()
        // Invalid input returns silently: a rating outside 1 to 5, or more than 1000 characters
        // after trimming.
        if (rating !in 1..5 || cleanText.length > MAX_REVIEW_TEXT) return
        viewModelScope.launch(dispatcher) {
            // Without a token, nothing is sent and no message appears.
            val token = preferences.visitorToken.first() ?: return@launch
            _state.update { it.copy(isSavingReview = true) }
            // Create or update depends on whether an own review is loaded now; while
            // refreshAccount is still pending, myReview is null and create is chosen.
            val creating = _state.value.myReview == null
            val response = if (creating) {
                api.createReview(token, businessId, rating, cleanText)
            } else {
                api.updateReview(token, businessId, rating, cleanText)
            }
            _state.update { it.copy(isSavingReview = false) }
            when (response) {
                is ApiResponse.Success -> {
                    _state.update { it.copy(myReview = response.data) }
                    _messages.send(
                        DetailMessage.Success(if (creating) "نظر شما ثبت شد" else "نظر شما ویرایش شد")
                    )
                    // Reloads the summary and the first page so they show the change, then calls
                    // the caller's callback.
                    loadReviews()
                    onDone()
                }

                is ApiResponse.Error -> _messages.send(DetailMessage.Error(response.message))
            }
        }
    }

    fun deleteReview(onDone: () -> Unit) {
        // Uses the same flag as saveReview, so a save and a delete cannot run at once.
        if (_state.value.isSavingReview) return
        viewModelScope.launch(dispatcher) {
            val token = preferences.visitorToken.first() ?: return@launch
            _state.update { it.copy(isSavingReview = true) }
            val response = api.deleteReview(token, businessId)
            _state.update { it.copy(isSavingReview = false) }
            when (response) {
                is ApiResponse.Success -> {
                    _state.update { it.copy(myReview = null) }
                    _messages.send(DetailMessage.Success("نظر شما حذف شد"))
                    loadReviews()
                    onDone()
                }

                is ApiResponse.Error -> _messages.send(DetailMessage.Error(response.message))
            }
        }
    }

    fun reportReview(reviewId: Long, reason: String, detail: String, onDone: () -> Unit) {
        if (_state.value.isReportingReview) return
        viewModelScope.launch(dispatcher) {
            // Unlike save and delete, the flag is set before the token is read, and a null token
            // is still passed to reportReview instead of stopping.
            _state.update { it.copy(isReportingReview = true) }
            val token = preferences.visitorToken.first()
            val response = api.reportReview(token, reviewId, reason, detail.trim())
            _state.update { it.copy(isReportingReview = false) }
            when (response) {
                is ApiResponse.Success -> {
                    _messages.send(DetailMessage.Success("گزارش ثبت شد؛ بررسی می\u200cکنیم"))
                    onDone()
                }

                is ApiResponse.Error -> _messages.send(DetailMessage.Error(response.message))
            }
        }
    }
}
