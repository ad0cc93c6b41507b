/*
 * Forwards each business call to ClientBusinessApi and returns its ApiResponse unchanged, with no
 * mapping or error handling. The only state is a pair of coordinates. Every list query overwrites
 * them, and the detail query uses them for whichever of its own coordinates is null. Call order
 * therefore matters. A detail call made before any list call falls back to the starting values
 * below. A detail call made after a list call without location sends null.
 */
package xyz.garrira.javid.belvirio.data.repository.business

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.network.PaginatedResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.ClientBusinessApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.BusinessDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.FollowResponseDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.InsuranceDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.model.RequestBookingResponseDto
import xyz.garrira.javid.belvirio.domain.BusinessRepository

class BusinessRepositoryImpl(
    private val api: ClientBusinessApi,
) : BusinessRepository {
    /**
     * Starting fallback coordinates for getClientBusinessDetail. They are used only until the
     * first getClientBusinessDetail's sibling, getClientBusinesses, replaces them. They live per
     * instance, so different instances do not share them.
     */
    private var lastSelectedLat: Double? = 35.7575
    private var lastSelectedLng: Double? = 51.41

    override suspend fun getClientBusinesses(
        page: Int,
        pageSize: Int,
        search: String?,
        category: String?,
        insuranceSlug: String?,
        lat: Double?,
        lng: Double?,
        radiusKm: Double?,
        cityCode: Int?,
        onlyClaimed: Boolean,
        sort: String?,
    ): ApiResponse<PaginatedResponseDto<BusinessDto>> {
        // These are assigned even when null, so a list query without a location also clears the
        // fallback that the detail query relies on.
        lastSelectedLat = lat
        lastSelectedLng = lng
        return api.getBusinesses(
            page = page,
            pageSize = pageSize,
            search = search,
            category = category,
            insuranceSlug = insuranceSlug,
            lat = lat,
            lng = lng,
            radiusKm = radiusKm,
            cityCode = cityCode,
            onlyClaimed = onlyClaimed,
            sort = sort,
        )
    }

    override suspend fun getClientBusinessDetail(
        businessId: Long,
        lat: Double?,
        lng: Double?,
    ): ApiResponse<BusinessDto> {
        // Each coordinate falls back on its own. Example: a list call with lat 10.0 and lng 20.0,
        // followed by a detail call with lat 5.0 and lng null, sends 5.0 and 20.0.
        return api.getBusinessDetail(businessId, lat ?: lastSelectedLat, lng ?: lastSelectedLng)
    }

    override suspend fun getInsurances(): ApiResponse<List<InsuranceDto>> {
        return api.getInsurances()
    }

    override suspend fun requestOnlineBooking(businessId: Long): ApiResponse<RequestBookingResponseDto> {
        return api.requestOnlineBooking(businessId)
    }

    override suspend fun setFollowing(
        token: String,
        businessId: Long,
        follow: Boolean,
    ): ApiResponse<FollowResponseDto> {
        // The token is passed through as given; this class neither checks nor stores it.
        return api.setFollowing(token, businessId, follow)
    }

    override suspend fun getFollowing(
        token: String,
        page: Int,
    ): ApiResponse<PaginatedResponseDto<BusinessDto>> {
        return api.getFollowing(token, page)
    }

    override suspend fun reportBusiness(
        businessId: Long,
        reason: String,
        detail: String,
    ): ApiResponse<Unit> {
        return api.reportBusiness(businessId, reason, detail)
    }
}
