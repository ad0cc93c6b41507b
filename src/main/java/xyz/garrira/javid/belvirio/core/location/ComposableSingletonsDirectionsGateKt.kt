/*
 * Holds a shared composable lambda that draws a fixed Persian label as Text within a RowScope.
 */
package xyz.garrira.javid.belvirio.core.location

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint", "detekt", "ktfmt")
internal object ComposableSingletonsDirectionsGateKt {
    /**
     * A val on an object, so every use reuses one lambda instance.
     */
    val notNowLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "فعلا نه")
        }
}
