/*
 * Holds one fixed, column-scoped lambda that shows a notice with the info icon, saying that online
 * booking is off and the user should call the centre. As an object property, it is built once and
 * shared by every caller.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Lucide

/** Shared composable lambdas used by the client business detail screen. */
internal object ComposableSingletonsClientBusinessDetailScreenKt {

    internal val onlineBookingOffNotice: @Composable ColumnScope.() -> Unit = {
        Notice(
            Lucide.Info,
            "نوبت‌دهی آنلاین غیرفعال است؛ با مرکز تماس بگیرید."
        )
    }
}
