/*
 * Emits minimal metadata for an anime id: a fixed prefix plus the id as the title (id 42 gives "番剧
 * #42"), no image, and empty media-id and cover maps.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.feature.download.MediaDownloadViewModel.AnimeDownloadMetadata
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<AnimeDownloadMetadata>.emitPlaceholderMetadata(animeId: Long) {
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
