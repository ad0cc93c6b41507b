package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Predefined composable lambdas in a holder object.
internal object WelcomeScreenComposableSingletons {
    /**
     * Only this picture uses the Boolean; the rest ignore it.
     */
    val lambda1: @Composable (Boolean) -> Unit =
        { settled: Boolean -> WelcomePicture(settled) }
    /**
     * The unused Boolean parameter keeps every lambda the same type as Page.picture.
     */
    val lambda2: @Composable (Boolean) -> Unit =
        { MapPicture() }
    val lambda3: @Composable (Boolean) -> Unit =
        { BookingPicture() }
    val lambda4: @Composable (Boolean) -> Unit =
        { InsurancePicture() }
    val lambda5: @Composable (Boolean) -> Unit =
        { StoryPicture() }
    /**
     * RowScope receiver, so it fits Row-scoped content slots.
     */
    val lambda6: @Composable RowScope.() -> Unit =
        { Text(text = "رد شدن", color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
