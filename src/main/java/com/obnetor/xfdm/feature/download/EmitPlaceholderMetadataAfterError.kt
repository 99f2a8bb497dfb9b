/*
 * Emits the same minimal metadata as emitPlaceholderMetadata. The throwable is neither read nor
 * rethrown, so the error stops here and the collector gets a normal value.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.feature.download.MediaDownloadViewModel.AnimeDownloadMetadata
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<AnimeDownloadMetadata>.emitPlaceholderMetadataAfterError(
    animeId: Long,
    e: Throwable,
) {
    emit(
        AnimeDownloadMetadata(
            animeId = animeId,
            title = "番剧 #$animeId",
            imageUrl = null,
            mediaIds = emptyMap(),
            animeCovers = emptyMap(),
        ),
    )
}
