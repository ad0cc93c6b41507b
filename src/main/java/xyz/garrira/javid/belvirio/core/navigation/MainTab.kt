/*
 * Defines the fixed set of four main tabs, each pairing a Persian title, its icons and the
 * AppScreens destination it leads to. Because MainTab is sealed, a when over it covers Explore,
 * Appointments, Saved and More without an else branch.
 */
package xyz.garrira.javid.belvirio.core.navigation

import androidx.compose.ui.graphics.vector.ImageVector

import com.composables.icons.lucide.Bookmark
import com.composables.icons.lucide.CalendarDays
import com.composables.icons.lucide.CircleUserRound
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Lucide

sealed interface MainTab {
    val title: String
    val iconSelected: ImageVector
    /**
     * Each tab sets this to the same vector as iconSelected, so the icon itself doesn't change on
     * selection.
     */
    val iconUnSelected: ImageVector
    val route: AppScreens

    data object Explore : MainTab {
        override val title: String = "کاوش"
        override val iconSelected: ImageVector = Lucide.Compass
        override val iconUnSelected: ImageVector = Lucide.Compass
        /**
         * The override narrows route to the specific AppScreens subtype, which Kotlin allows for a
         * val.
         */
        override val route: AppScreens.Explore = AppScreens.Explore
    }

    data object Appointments : MainTab {
        override val title: String = "نوبت‌های من"
        override val iconSelected: ImageVector = Lucide.CalendarDays
        override val iconUnSelected: ImageVector = Lucide.CalendarDays
        override val route: AppScreens.MyAppointments = AppScreens.MyAppointments
    }

    data object Saved : MainTab {
        override val title: String = "نشان‌شده‌ها"
        override val iconSelected: ImageVector = Lucide.Bookmark
        override val iconUnSelected: ImageVector = Lucide.Bookmark
        override val route: AppScreens.Saved = AppScreens.Saved
    }

    data object More : MainTab {
        override val title: String = "پروفایل"
        override val iconSelected: ImageVector = Lucide.CircleUserRound
        override val iconUnSelected: ImageVector = Lucide.CircleUserRound
        override val route: AppScreens.More = AppScreens.More
    }
}
