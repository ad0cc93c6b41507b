package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.location.rememberLocationRequester
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.utils.rememberReducedMotion
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.discovery.Space

private const val ARC_SEGMENTS = 40
private const val ARRIVAL_PIN_AT = 0.46f
private const val ARRIVAL_ZOOM = 14.4
private const val BUSINESS_MARKER = "business"
private const val DESTINATION_MARKER = "destination"
private const val MAP_VISIBLE_FRACTION = 0.62f
private const val ME_MARKER = "me"
private const val MID_ARROW_AT = 0.55f
private const val OVERVIEW_ZOOM = 12.0
private const val ROUTE_ARROW = "route-arrow"
private const val ROUTE_HEAD = "route-head"
private const val ROUTE_PATH = "route"

// This file holds the map screen composable for one business, together with
// the constants that its map and route drawing use.
@Composable
fun BusinessMapScreen(
    businessId: Long,
    onNavigateBack: () -> Unit,
    onOpenBusiness: (Long) -> Unit = {},
    viewModel: BusinessMapViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val requester =
        rememberLocationRequester { location -> viewModel.onLocationResult(location) }
    // Keyed on viewModel and requester so the same lambda is reused across recompositions.
    // onLocating runs first so the state marks locating before any result comes back.
    val locate = remember(viewModel, requester) {
        {
            viewModel.onLocating()
            requester.request()
        }
    }

    // Runs again only when businessId changes, reloading and locating again; the coroutine is
    // cancelled when the screen leaves composition.
    LaunchedEffect(businessId) {
        viewModel.load(businessId)
        locate()
    }
    CompositionLocalProvider(LocalReducedMotion provides rememberReducedMotion()) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
        ) {
            val business = state.business
            val latitude = business?.latitude
            val longitude = business?.longitude
            // Coordinates are read into locals so the null checks smart-cast them; the map appears
            // only when the business and both coordinates are present.
            if (business != null && latitude != null && longitude != null) {
                FullMap(
                    business = business,
                    point = GeoPoint(latitude, longitude),
                    me = state.me,
                    locating = state.locating,
                    onLocate = locate,
                )
            } else if (!state.isLoading) {
                Text(
                    text = state.errorMessage ?: "موقعیت مرکز ثبت نشده",
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .padding(Space.xl),
                )
            }
            // Declared after the map, so the Box draws it on top.
            IconButton(
                onClick = onNavigateBack,
                modifier =
                    Modifier
                        .statusBarsPadding()
                        .padding(Space.md)
                        .shadow(4.dp, CircleShape)
                        .background(MaterialTheme.colorScheme.surface, CircleShape)
                        .size(44.dp),
            ) { }
            if (business != null) {
                // This card is shown whenever the business has loaded, even without coordinates.
                // Its onRequest calls the requester directly and skips onLocating, unlike
                // onLocate.
                BottomCard(
                    business = business,
                    state = state,
                    onLocate = locate,
                    onRequest = remember(requester) { requester::request },
                    onOpenBusiness = onOpenBusiness,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}
