/*
 * Holds the fixed composable lambdas for the detail showcase. These cover the close icon of an
 * image viewer, the review options menu with its edit and report items, and the labels of the
 * review, delete-review and report-review dialogs. Each lambda is an object property, built once
 * and shared by every caller. The delete labels take the theme's error colour, which sets them
 * apart from the plain cancel labels.
 */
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
     * This icon is tinted white whatever the theme, while the menu icon below reads
     * onSurfaceVariant from MaterialTheme.
     */
    internal val closeViewerIcon: @Composable () -> Unit = {
        Icon(Lucide.X, "بستن", tint = Color.White)
    }

    internal val reviewMenuIcon: @Composable () -> Unit = {
        Icon(
            Lucide.EllipsisVertical,
            "گزینه‌ها",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val editReviewLabel: @Composable () -> Unit = {
        Text("ویرایش نظر")
    }

    /**
     * A null content description marks the icon as decorative for accessibility, and the menu
     * item's label text carries its meaning.
     */
    internal val editReviewIcon: @Composable () -> Unit = {
        Icon(Lucide.Pencil, null)
    }

    internal val reportReviewLabel: @Composable () -> Unit = {
        Text("گزارش این نظر")
    }

    internal val reportReviewIcon: @Composable () -> Unit = {
        Icon(Lucide.Flag, null)
    }

    internal val reviewDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val reviewTextLabel: @Composable () -> Unit = {
        Text("نظر شما (اختیاری)")
    }

    /**
     * This label and the confirm label both read the error colour from the current MaterialTheme
     * when they compose, so they follow theme changes.
     */
    internal val deleteMyReviewLabel: @Composable RowScope.() -> Unit = {
        Text("حذف نظر من", color = MaterialTheme.colorScheme.error)
    }

    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val deleteReviewTitle: @Composable () -> Unit = {
        Text("حذف نظر")
    }

    internal val deleteReviewQuestion: @Composable () -> Unit = {
        Text("نظر شما حذف شود؟")
    }

    internal val reportCancelLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val reportReviewTitle: @Composable () -> Unit = {
        Text("گزارش این نظر")
    }

    internal val reportDetailLabel: @Composable () -> Unit = {
        Text("توضیح (اختیاری)")
    }
}
