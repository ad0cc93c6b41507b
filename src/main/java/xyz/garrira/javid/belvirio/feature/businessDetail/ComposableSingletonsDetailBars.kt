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
    internal val `lambda$1182236951`: @Composable () -> Unit = {
    }

    /**
     * The back icon carries its own description, like the back icon on the map screen.
     */
    internal val `lambda$2140476144`: @Composable () -> Unit = {
        Icon(backIcon, "بازگشت")
    }

    /**
     * Only an icon is drawn here, with no Text next to it, so it carries its own description.
     */
    internal val `lambda$-458208007`: @Composable RowScope.() -> Unit = {
        Icon(Lucide.Navigation, "مسیریابی")
    }

    internal val `lambda$925864529`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-2054758228`: @Composable () -> Unit = {
        Text("گزارش این مرکز")
    }

    internal val `lambda$-201132677`: @Composable () -> Unit = {
        Text("توضیح (اختیاری)")
    }
}
