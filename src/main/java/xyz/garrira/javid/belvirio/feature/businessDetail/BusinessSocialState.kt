/*
 * Holds the social data of the business detail screen: showcase items, the review summary, paged
 * reviews and the visitor's own review. It also holds the flags that stop overlapping requests. It
 * is an immutable value, and each update replaces it with a copy.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.CertificateDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PortfolioItemDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewSummaryDto

/**
 * Defaults describe an empty, signed-out screen before any load has finished.
 */
data class BusinessSocialState(
    val portfolio: List<PortfolioItemDto> = emptyList(),
    val certificates: List<CertificateDto> = emptyList(),
    val summary: ReviewSummaryDto? = null,
    val reviews: List<ReviewDto> = emptyList(),
    val hasMoreReviews: Boolean = false,
    val isLoadingMoreReviews: Boolean = false,
    val isSignedIn: Boolean = false,
    val myReview: MyReviewDto? = null,
    val isLoadingMyReview: Boolean = false,
    // True only while the visitor's own review is being saved. The list's "load more"
    // spinner is its own flag.
    val isSavingReview: Boolean = false,
    val isReportingReview: Boolean = false,
)
