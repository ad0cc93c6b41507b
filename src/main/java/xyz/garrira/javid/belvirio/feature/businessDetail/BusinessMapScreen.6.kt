package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.LocateFixed
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Route
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.BusinessAvatar
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

// Content of the bottom card: the business header, the distance block,
// and the route and locate buttons.
@Composable
private fun BottomCardContent(
    business: Business,
    state: BusinessMapState,
    onLocate: () -> Unit,
    onDismiss: () -> Unit,
    onRoute: (Double, Double, String) -> Unit,
) {
    // The navigation bar inset keeps the buttons from sitting under the system navigation bar.
    Column(
        modifier =
            Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(Space.page),
        verticalArrangement = Arrangement.spacedBy(Space.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BusinessAvatar(business, size = 48.dp)
            Spacer(Modifier.width(Space.md))
            // The weight gives the text the remaining width, so a long title is cut to one line
            // instead of squeezing the avatar.
            Column(Modifier.weight(1f)) {
                Text(
                    business.title,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A blank address is skipped so it leaves no empty gap under the title.
                if (business.address.isNotBlank()) {
                    Text(
                        business.address,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        DistanceBlock(state, onLocate, onDismiss)

        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copying the properties into locals lets the null check smart-cast them to Double
            // inside the click lambda. If either is null, the route button is omitted and the
            // locate button stands alone.
            val routeLatitude = business.routeLatitude
            val routeLongitude = business.routeLongitude
            if (routeLatitude != null && routeLongitude != null) {
                Button(
                    onClick = { onRoute(routeLatitude, routeLongitude, business.title) },
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(48.dp),
                    shape = Radius.md,
                ) {
                    // The icon has no description because the text beside it labels the button.
                    Icon(Lucide.Route, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(Space.xs))
                    Text("مسیریابی اختصاصی")
                }
            }
            // Disabled while a locate is in progress, so repeated taps cannot start another one.
            // Zero content padding keeps the icon or spinner centred in the fixed 48dp square.
            OutlinedButton(
                onClick = onLocate,
                modifier = Modifier.size(48.dp),
                enabled = !state.locating,
                shape = Radius.md,
                contentPadding = PaddingValues(0.dp),
            ) {
                // The spinner takes the icon's place for as long as state.locating is true.
                if (state.locating) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Lucide.LocateFixed, contentDescription = "موقعیت من")
                }
            }
        }
    }
}
