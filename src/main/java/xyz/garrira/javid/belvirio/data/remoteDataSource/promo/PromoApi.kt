/*
 * Fetches the promo list for one placement, wrapped in ApiResponse.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.promo

import xyz.garrira.javid.belvirio.core.network.ApiResponse

interface PromoApi {
    suspend fun promos(placement: PromoPlacement): ApiResponse<PromoListDto>
}
