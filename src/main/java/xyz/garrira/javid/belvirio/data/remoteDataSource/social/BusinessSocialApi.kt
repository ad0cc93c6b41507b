/*
 * Declares the remote calls behind a business's public showcase and reviews, and the signed-in
 * caller's own review of it. The showcase, summary and review-list reads take only the business
 * id, while fetching, creating, updating and deleting one's own review take a token. Each call
 * returns an ApiResponse wrapping its DTO, so callers check that wrapper for the outcome.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PendingReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewSummaryDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ShowcaseDto

/**
 * ⭐ Business showcase + public reviews.
 */
interface BusinessSocialApi {
    suspend fun showcase(businessId: Long): ApiResponse<ShowcaseDto>
    suspend fun reviewSummary(businessId: Long): ApiResponse<ReviewSummaryDto>
    /**
     * The page number is passed as given, and the result wraps ReviewDto items in a
     * PaginatedResponseDto.
     */
    suspend fun reviews(businessId: Long, page: Int): ApiResponse<PaginatedResponseDto<ReviewDto>>

    /** ⭐ The caller's own review, or `null` if none. */
    suspend fun myReview(token: String, businessId: Long): ApiResponse<MyReviewDto?>
    suspend fun createReview(
        token: String,
        businessId: Long,
        rating: Int,
        text: String,
    ): ApiResponse<MyReviewDto>

    suspend fun updateReview(
        token: String,
        businessId: Long,
        rating: Int,
        text: String,
    ): ApiResponse<MyReviewDto>

    suspend fun deleteReview(token: String, businessId: Long): ApiResponse<Unit>
    /**
     * The token here is nullable, unlike every other call that takes one.
     */
    suspend fun reportReview(
        token: String?,
        reviewId: Long,
        reason: String,
        detail: String,
    ): ApiResponse<Unit>

    /** ⭐ Businesses still owed a review; empty by default. */
    suspend fun pendingReviews(token: String): ApiResponse<List<PendingReviewDto>> = ApiResponse.Success(emptyList())
}
