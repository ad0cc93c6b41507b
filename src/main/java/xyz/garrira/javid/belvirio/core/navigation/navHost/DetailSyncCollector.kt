/*
 * Turns a flow of business IDs into navigation by comparing each ID against the back stack's
 * current ClientBusinessDetail route before calling openDetail.
 */
package xyz.garrira.javid.belvirio.core.navigation.navHost

import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import kotlinx.coroutines.flow.FlowCollector

import xyz.garrira.javid.belvirio.core.navigation.AppScreens

/**
 * Collector for business IDs.
 * Only opens new detail if we're not already on that business's detail.
 */
internal class DetailSyncCollector<T>(
    private val navController: NavHostController,
    private val openDetail: (Long) -> Unit,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // currentRoute is null when there is no entry or the top destination isn't a business
        // detail, so any ID then triggers openDetail.
        val currentRoute = navController.currentBackStackEntry
            ?.takeIf { it.destination.hasRoute<AppScreens.ClientBusinessDetail>() }
            ?.toRoute<AppScreens.ClientBusinessDetail>()
        if (currentRoute?.businessId != value) {
            openDetail(value)
        }
    }
}
