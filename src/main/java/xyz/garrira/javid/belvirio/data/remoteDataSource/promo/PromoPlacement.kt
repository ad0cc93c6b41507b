/*
 * Selects whose promos PromoApi.promos fetches, one placement per call.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.promo

enum class PromoPlacement { EXPLORE, BUSINESS_MAP }
