/*
 * Draws one portfolio thumbnail per carousel index as a fixed 136 dp square; a click writes that
 * index into the shared viewing state for its owner to open.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PortfolioItemDto
import xyz.garrira.javid.belvirio.feature.booking.enterStagger

/**
 * Item content for the portfolio carousel; a click opens the item at its index.
 */
class PortfolioItemContent(
    private val items: List<Any>,
    private val viewing: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at this index is not a PortfolioItemDto.
        val dto = items[i] as PortfolioItemDto
        // Uses the full image when the item has no thumbnail.
        ShowcaseTile(
            imageUrl = mediaUrl(dto.thumbnail ?: dto.image),
            caption = dto.caption,
            modifier = Modifier.size(136.dp).enterStagger(i, stepMillis = 40),
            onClick = remember(i) { { viewing.value = i } },
        )
    }
}
