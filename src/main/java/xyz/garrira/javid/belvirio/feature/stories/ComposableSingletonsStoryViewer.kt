/*
 * Supplies a white cross icon composable used to dismiss the story viewer.
 */
package xyz.garrira.javid.belvirio.feature.stories

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

/**
 * Because the lambda is stored as a val in an object, it is built once and every caller shares the
 * same instance.
 */
internal object ComposableSingletonsStoryViewerKt {
  // Story viewer close icon, labelled "بستن".
  val closeIcon: @Composable () -> Unit = {
    Icon(
        Lucide.X,
        contentDescription = "بستن",
        tint = Color.White,
    )
  }
}
