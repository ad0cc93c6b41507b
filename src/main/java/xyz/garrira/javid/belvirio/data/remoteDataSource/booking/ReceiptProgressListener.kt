package xyz.garrira.javid.belvirio.data.remoteDataSource.booking

import io.ktor.client.content.ProgressListener

/**
 * A Ktor [ProgressListener] for a receipt-image body: it reports the upload
 * progress to [onProgress] as a 0-1 fraction. Progress is computed only once
 * the total length is known and positive, so an unknown size never divides by zero.
 */
internal class ReceiptProgressListener(
    private val onProgress: (Float) -> Unit,
) : ProgressListener {

    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // A null length means the size is unknown, so no progress is reported at all.
        val total = contentLength ?: return
        if (total > 0) {
            // For example, 512 of 2048 bytes sent reports 0.25.
            onProgress(bytesSentTotal.toFloat() / total)
        }
    }
}
