/*
 * Shows the App composable in the Android Studio preview pane.
 */
package xyz.garrira.javid.belvirio

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
