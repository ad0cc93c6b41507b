/*
 * Holds one shared composable lambda for animated content that shows either a bold text label or a
 * small spinner for a nullable string. It is built once and exposed through a typed getter.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBookingComponentsKt {
    /**
     * run builds the lambda a single time when the object initializes, so every caller reuses the
     * same instance.
     */
    private val labelContent = run {
        // A null label shows a progress indicator instead of text.
        val block: @Composable AnimatedContentScope.(String?) -> Unit = { label ->
            if (label == null) {
                // Taking LocalContentColor makes the spinner match the surrounding content color.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = label,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        composableLambdaInstance(
            key = 706511350,
            tracked = false,
            block = block
        )
    }

    /**
     * The getter casts the stored instance back to the receiver function type that callers invoke.
     */
    internal val labelOrSpinner: @Composable AnimatedContentScope.(String?) -> Unit
        get() = labelContent as @Composable AnimatedContentScope.(String?) -> Unit
}
