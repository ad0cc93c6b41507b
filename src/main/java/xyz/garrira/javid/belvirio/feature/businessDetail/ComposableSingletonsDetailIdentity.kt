package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.VerifiedMark

/** Shared composable lambdas used by the detail identity section. */
internal object ComposableSingletonsDetailIdentityKt {

    /**
     * The String argument is ignored. Every call draws the same 18 dp mark.
     */
    internal val verifiedMark: @Composable (String) -> Unit = {
        VerifiedMark(18.dp)
    }
}
