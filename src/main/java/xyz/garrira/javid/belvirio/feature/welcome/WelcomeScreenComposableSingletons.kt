/*
 * Holds each welcome-page picture, plus a skip label, as one lambda instance inside an object, so
 * every use gets the same object rather than a fresh lambda. Each picture lambda matches the type
 * of Page.picture.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Predefined composable lambdas in a holder object.
internal object WelcomeScreenComposableSingletons {
    /**
     * Only this picture forwards the Boolean; the other pictures ignore it.
     */
    val welcomePicture: @Composable (Boolean) -> Unit =
        { settled: Boolean -> WelcomePicture(settled) }
    val mapPicture: @Composable (Boolean) -> Unit =
        { MapPicture() }
    val bookingPicture: @Composable (Boolean) -> Unit =
        { BookingPicture() }
    val insurancePicture: @Composable (Boolean) -> Unit =
        { InsurancePicture() }
    val storyPicture: @Composable (Boolean) -> Unit =
        { StoryPicture() }
    /**
     * The RowScope receiver means it can only be invoked inside a Row-scoped slot.
     */
    val skipLabel: @Composable RowScope.() -> Unit =
        { Text(text = "رد شدن", color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
