/*
 * Holds the fixed composable lambdas for the detail bars: a back icon, an icon-only routing
 * button, a cancel label, and the title and optional-detail label of the dialog for reporting this
 * business. Each lambda is built once, so all callers share one instance.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Navigation
import xyz.garrira.javid.belvirio.feature.discovery.backIcon

/** Shared composable lambdas used by the detail bars. */
internal object ComposableSingletonsDetailBarsKt {

    // Intentionally renders nothing.
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val backButtonContent: @Composable () -> Unit = {
        Icon(backIcon, "بازگشت")
    }

    /**
     * This version shows only an icon, unlike the map screen's routing button, so the Persian
     * routing text serves as the icon's content description.
     */
    internal val routeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Lucide.Navigation, "مسیریابی")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val reportBusinessTitle: @Composable () -> Unit = {
        Text("گزارش این مرکز")
    }

    internal val reportDetailLabel: @Composable () -> Unit = {
        Text("توضیح (اختیاری)")
    }
}
