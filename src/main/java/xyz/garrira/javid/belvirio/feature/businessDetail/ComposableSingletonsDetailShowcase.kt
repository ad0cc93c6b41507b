package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.Flag
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.X

/** Shared composable lambdas used by the detail showcase. */
internal object ComposableSingletonsDetailShowcaseKt {

    /**
     * The tint is fixed to white, so it does not follow theme colors or dark mode.
     */
    internal val `lambda$736513665`: @Composable () -> Unit = {
        Icon(Lucide.X, "بستن", tint = Color.White)
    }

    /**
     * This trigger shows only an icon, so the description is what gets announced. It is tinted
     * onSurfaceVariant and sized to 18 dp.
     */
    internal val `lambda$-1618007806`: @Composable () -> Unit = {
        Icon(
            Lucide.EllipsisVertical,
            "گزینه‌ها",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$138237822`: @Composable () -> Unit = {
        Text("ویرایش نظر")
    }

    /**
     * A null description makes accessibility services skip this icon, so the text label has to
     * name the action.
     */
    internal val `lambda$-460335589`: @Composable () -> Unit = {
        Icon(Lucide.Pencil, null)
    }

    internal val `lambda$-517718443`: @Composable () -> Unit = {
        Text("گزارش این نظر")
    }

    /**
     * Like the pencil icon, this has no description and is skipped by accessibility services.
     */
    internal val `lambda$1515175986`: @Composable () -> Unit = {
        Icon(Lucide.Flag, null)
    }

    internal val `lambda$-1989239262`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-962356276`: @Composable () -> Unit = {
        Text("نظر شما (اختیاری)")
    }

    /**
     * The error color marks the delete actions. The cancel labels keep the default color.
     */
    internal val `lambda$-89306930`: @Composable RowScope.() -> Unit = {
        Text("حذف نظر من", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$358942655`: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$831282301`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-420678696`: @Composable () -> Unit = {
        Text("حذف نظر")
    }

    internal val `lambda$-184508873`: @Composable () -> Unit = {
        Text("نظر شما حذف شود؟")
    }

    internal val `lambda$-1309411188`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-615689945`: @Composable () -> Unit = {
        Text("گزارش این نظر")
    }

    internal val `lambda$-1582502090`: @Composable () -> Unit = {
        Text("توضیح (اختیاری)")
    }
}
