package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.Brain
import com.composables.icons.lucide.Briefcase
import com.composables.icons.lucide.Dumbbell
import com.composables.icons.lucide.LayoutGrid
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Scissors
import com.composables.icons.lucide.Stethoscope

/**
 * Category groups for the discovery screen.
 *
 * Each group maps to one API `category` key.
 *
 * [ALL] (null key) means "no category filter".
 */
enum class CategoryGroup(
    val key: String?,
    val label: String,
    val shortLabel: String,
    val icon: ImageVector,
    /** Whether insurance coverage applies to this group. */
    val supportsInsurance: Boolean = false,
) {
    /**
     * The null key is what fromKey(null) matches. Insurance support is on here as well.
     */
    ALL(null, "همه", "همه", Lucide.LayoutGrid, supportsInsurance = true),
    MEDICAL("MEDICAL", "پزشک", "پزشک", Lucide.Stethoscope, supportsInsurance = true),
    DENTAL("DENTAL", "دندان‌پزشک", "دندان", ToothOutlined, supportsInsurance = true),
    BEAUTY("BEAUTY", "زیبایی", "زیبایی", Lucide.Scissors),
    HEALTH("HEALTH", "سلامت و مشاوره", "مشاوره", Lucide.Brain, supportsInsurance = true),
    PROFESSIONAL("PROFESSIONAL", "خدمات حرفه‌ای", "خدمات", Lucide.Briefcase),
    EDUCATION("EDUCATION", "آموزش و ورزش", "آموزش", Lucide.Dumbbell);

    /**
     * Keys must stay unique, since fromKey returns the first entry whose key matches. A null key
     * reaches ALL through that match, not through the fallback.
     */
    companion object {
        /** Falls back to [ALL] for an unknown key. */
        fun fromKey(key: String?): CategoryGroup =
            entries.firstOrNull { it.key == key } ?: ALL
    }
}
