/*
 * Wraps a thrown error in a failed Result and emits it downstream.
 */
package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Result<List<DownloadEpisode>>>.emitFailure(e: Throwable) {
    emit(Result.failure(e))
}
