/*
 * Animates the pager one page forward from the page it is on now.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pager: PagerState) {
    // Example: if the current page is 2, the target is 3.
    val next = pager.currentPage + 1               // محاسبه‌ی صفحه‌ی بعدی
    pager.animateScrollToPage(next)                // جنبشِ انیمه‌شده
}
