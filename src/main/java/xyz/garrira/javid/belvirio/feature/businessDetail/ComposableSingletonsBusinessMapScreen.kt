/*
 * Holds the fixed composable lambdas that the business map screen draws: the back icon, the
 * destination and own-location markers, and the contents of the routing button. Each lambda is
 * built once as an object property, so every caller gets the same instance rather than a new
 * lambda on each composition.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Navigation
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.backIcon
import xyz.garrira.javid.belvirio.feature.explore.MyLocationDot

/** Shared composable lambdas used by the business map screen. */
internal object ComposableSingletonsBusinessMapScreenKt {

    internal val backButtonContent: @Composable () -> Unit = {
        Icon(backIcon, "بازگشت")
    }

    internal val destinationMarker: @Composable () -> Unit = {
        DestinationSquare()
    }

    internal val myLocationMarker: @Composable () -> Unit = {
        MyLocationDot()
    }

    /**
     * The RowScope receiver lets this lambda fill a button's row content slot. The 18dp icon has
     * no content description because the bold routing text beside it already names the action.
     */
    internal val routeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Lucide.Navigation, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Space.sm))
        Text("مسیریابی", fontWeight = FontWeight.Bold)
    }
}
