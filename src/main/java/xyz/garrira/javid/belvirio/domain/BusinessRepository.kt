/*
 * Declares suspend operations for businesses: searching and listing them, loading one in detail,
 * loading insurances, requesting online booking, following, listing followed businesses, and
 * reporting. Each operation returns an ApiResponse wrapping a DTO. Default arguments are declared
 * here, so callers using the interface get page 1, page size 30, no filters and onlyClaimed false
 * unless they pass values.
 */
package xyz.garrira.javid.belvirio.domain

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.FollowResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.InsuranceDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.RequestBookingResponseDto

interface BusinessRepository {
    /**
     * Kotlin does not allow overrides to redeclare default values, so implementations inherit
     * these defaults unchanged.
     */
    suspend fun getClientBusinesses(
        page: Int = 1,
        pageSize: Int = 30,
        search: String? = null,
        category: String? = null,
        insuranceSlug: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        radiusKm: Double? = null,
        cityCode: Int? = null,
        onlyClaimed: Boolean = false,
        sort: String? = null,
    ): ApiResponse<PaginatedResponseDto<BusinessDto>>

    /**
     * Null coordinates are allowed here. BusinessRepositoryImpl replaces each null with the
     * matching coordinate from its last list query.
     */
    suspend fun getClientBusinessDetail(
        businessId: Long,
        lat: Double? = null,
        lng: Double? = null,
    ): ApiResponse<BusinessDto>

    suspend fun getInsurances(): ApiResponse<List<InsuranceDto>>

    suspend fun requestOnlineBooking(businessId: Long): ApiResponse<RequestBookingResponseDto>

    suspend fun setFollowing(token: String, businessId: Long, follow: Boolean): ApiResponse<FollowResponseDto>

    /**
     * Only the page is defaulted here; the page size is left to the implementation.
     */
    suspend fun getFollowing(token: String, page: Int = 1): ApiResponse<PaginatedResponseDto<BusinessDto>>

    suspend fun reportBusiness(businessId: Long, reason: String, detail: String): ApiResponse<Unit>
}
