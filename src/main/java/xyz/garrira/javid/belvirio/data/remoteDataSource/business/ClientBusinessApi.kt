/*
 * Declares the suspend network calls behind the client-side business features: detail, filtered
 * listing, followed businesses, insurance catalog, reporting, online-booking requests and
 * following. Every call returns an ApiResponse wrapper. The listings return paginated BusinessDto
 * pages, which BusinessDtoMapper turns into domain models.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.FollowResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.InsuranceDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.RequestBookingResponseDto

interface ClientBusinessApi {
    suspend fun getBusinessDetail(
        businessId: Long,
        lat: Double? = null,
        lng: Double? = null,
    ): ApiResponse<BusinessDto>

    /**
     * Paging starts at page 1 with 30 items. Every filter defaults to null except onlyClaimed,
     * which defaults to false.
     */
    suspend fun getBusinesses(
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
     * Both this and setFollowing take a token, while the detail and listing calls take none.
     */
    suspend fun getFollowing(
        token: String,
        page: Int = 1,
        pageSize: Int = 30,
    ): ApiResponse<PaginatedResponseDto<BusinessDto>>

    suspend fun getInsurances(): ApiResponse<List<InsuranceDto>>

    suspend fun reportBusiness(
        businessId: Long,
        reason: String,
        detail: String,
    ): ApiResponse<Unit>

    suspend fun requestOnlineBooking(businessId: Long): ApiResponse<RequestBookingResponseDto>

    /**
     * The follow flag chooses between following and unfollowing the same business.
     */
    suspend fun setFollowing(
        token: String,
        businessId: Long,
        follow: Boolean,
    ): ApiResponse<FollowResponseDto>
}
