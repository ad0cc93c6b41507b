/*
 * Shows a tappable map preview of a business location. It builds a tile map state centred on the
 * given coordinates and tints it to match the theme. A one-time effect then places either an area
 * circle or a pin, and snaps the view to it. A transparent overlay sends taps to onOpen and shares
 * its interaction source with pressScale, so the whole card shrinks slightly while pressed. A
 * routing chip appears only when the business has a route latitude, and attribution sits in the
 * bottom-start corner.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Navigation
import ovh.plrapps.mapcompose.api.addMarker
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.MapUI
import ovh.plrapps.mapcompose.ui.state.MapState
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.AreaCircle
import xyz.garrira.javid.belvirio.core.ui.components.map.DisposeMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.MapAttribution
import xyz.garrira.javid.belvirio.core.ui.components.map.applyTileTint
import xyz.garrira.javid.belvirio.core.ui.components.map.areaDiameterDp
import xyz.garrira.javid.belvirio.core.ui.components.map.newTileMapState
import xyz.garrira.javid.belvirio.core.ui.components.map.scaleForZoom
import xyz.garrira.javid.belvirio.core.ui.components.map.toNormalized
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.booking.pressScale
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.explore.BusinessPin
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme

/**
 * Small business-location map preview:
 * boundary circle for privacy-approximate areas, exact pin for real locations,
 * app tint/attribution, a compact routing hint, and [onOpen] on a tap anywhere
 * on the preview.
 */
@Composable
fun MapPreview(
    business: Business,
    latitude: Double,
    longitude: Double,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The raw density factor is passed to state creation, to the area-diameter helper and to the
    // zoom-to-scale helper.
    val density = LocalDensity.current.density
    val isDarkTheme = LocalIsDarkTheme.current
    // Keyed only on the coordinates, so moving to a new location creates a fresh map state instead
    // of reusing the old one.
    val state = remember(latitude, longitude) {
        newTileMapState(GeoPoint(latitude, longitude), PREVIEW_ZOOM, density)
    }
    state.DisposeMapState()
    // Keyed on the state too, so a fresh state for new coordinates is tinted as well.
    LaunchedEffect(state, isDarkTheme) { state.applyTileTint(isDarkTheme) }
    // Runs once per map state, so the "place" marker is added once and reflects the business as it
    // was when this state was created.
    LaunchedEffect(state) {
        val (mapX, mapY) = GeoPoint(latitude, longitude).toNormalized()
        val radius = business.locationRadiusM
        // An approximate business with a null radius falls through to the exact pin, the same as a
        // non-approximate one.
        if (business.locationApproximate && radius != null) {
            // The offset of -0.5 on both axes centres the circle on the point.
            state.addMarker("place", mapX, mapY, relativeOffset = Offset(-0.5f, -0.5f), clickable = false) {
                // Converts the radius in metres at this latitude into a diameter in dp, so the
                // circle covers the real area.
                AreaCircle(state.areaDiameterDp(radius, latitude, density))
            }
            // Zooms out to AREA_PREVIEW_ZOOM (14 instead of 16) so the whole circle fits, and
            // snap() jumps there with no animation.
            state.scrollTo(mapX, mapY, scaleForZoom(AREA_PREVIEW_ZOOM, density), snap())
        } else {
            // The offset of -0.5 and -1 anchors the pin's bottom centre on the point.
            state.addMarker("place", mapX, mapY, relativeOffset = Offset(-0.5f, -1f), clickable = false) {
                BusinessPin(business, true)
            }
            // Keeps the scale from PREVIEW_ZOOM, and a screen offset of -0.62 puts the point 62%
            // down the view, so the pin rising above it sits near the middle.
            state.scrollTo(
                mapX,
                mapY,
                state.scale,
                snap(),
                Offset(-0.5f, -0.62f),
            )
        }
    }

    // The same source is shared by pressScale and the overlay's clickable, so presses on the
    // overlay drive the scale effect.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier
            .fillMaxWidth()
            .height(176.dp)
            .pressScale(source, 0.985f)
            .clip(Radius.md)
            .semantics {
                contentDescription = "نقشه محل ${business.title}؛ برای باز کردن لمس کنید"
            },
    ) {
        MapUI(Modifier.fillMaxSize(), state)
        // Drawn after MapUI, so it lies over the map and takes the taps; the indication is null
        // because pressScale already gives the visual feedback.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Button,
                    onClick = onOpen,
                )
        )
        // Only routeLatitude is checked; the chip has no click handler of its own.
        if (business.routeLatitude != null) {
            Row(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(Space.sm)
                    .shadow(4.dp, CircleShape)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(horizontal = Space.md, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null description because the text beside it already labels the
                // chip.
                Icon(
                    Lucide.Navigation,
                    contentDescription = null,
                    Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "مسیریابی",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // Drawn last so the attribution stays above both the map and the overlay.
        MapAttribution(Modifier.align(Alignment.BottomStart).padding(Space.sm))
    }
}

/**
 * Used for the exact pin; approximate areas use the wider AREA_PREVIEW_ZOOM below.
 */
private const val PREVIEW_ZOOM = 16.0
private const val AREA_PREVIEW_ZOOM = 14.0
