/*
 * Builds one flow of download metadata for a list of anime ids by mapping each id's detail flow
 * through the view model, combining the results, and forwarding everything to the receiving
 * collector.
 */
package com.obnetor.xfdm.feature.download

import app.cast.usecase.ObserveAnimeDetailUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion

suspend fun FlowCollector<Any?>.emitAnimeDetails(
    list: List<Long>,
    observeAnimeDetail: ObserveAnimeDetailUseCase,
    model: MediaDownloadViewModel
) {
    val combined =
        if (list.isEmpty()) {
            // With no ids there is nothing to combine, so one empty map is emitted instead.
            flowOf(emptyMap<Long, MediaDownloadViewModel.AnimeDownloadMetadata?>())
        } else {
            MetadataCombineFlow(
                list
                    .map { id ->
                        MetadataMapFlow(observeAnimeDetail.observeAnimeDetail(id), model, id)
                            .catch { metadataCatch(id, it) }
                            .onCompletion { metadataCompletion(id, it) }
                    }.toTypedArray()
            )
        }
    emitAll(combined)
}
