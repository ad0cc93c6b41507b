package xyz.garrira.javid.belvirio.core.utils

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/** Routes the system back gesture/button to [onBack] while this is composed. */
@Composable
fun SystemBackHandler(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
}
