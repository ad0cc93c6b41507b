/*
 * Draws one certificate tile per carousel index; a click writes that index into the shared viewing
 * state, which the owner of that state reads to open it.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.CertificateDto
import xyz.garrira.javid.belvirio.feature.booking.enterStagger

/**
 * Item content for the certificates carousel; a click opens the certificate at its index.
 */
class CertificateItemContent(
    private val items: List<Any>,
    private val viewing: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at this index is not a CertificateDto.
        val dto = items[i] as CertificateDto
        // remember(i) keeps the same click lambda until i changes.
        CertificateTile(
            certificate = dto,
            modifier = Modifier.enterStagger(i, stepMillis = 40),
            onClick = remember(i) { { viewing.value = i } },
        )
    }
}
