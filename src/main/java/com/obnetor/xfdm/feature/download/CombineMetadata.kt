/*
 * Emits an array of metadata as a single map.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.feature.download.MediaDownloadViewModel.AnimeDownloadMetadata
import kotlinx.coroutines.flow.FlowCollector

// Keys the combined metadata by anime id.
private suspend fun FlowCollector<Map<Long, AnimeDownloadMetadata>>.combineMetadata(
    values: Array<AnimeDownloadMetadata>,
) {
    // associateBy keeps the last item for a repeated anime id, so an earlier item with the same id
    // is dropped.
    val result = values.associateBy { it.animeId }
    emit(result)
}
