/*
 * Turns a throwable into one emitted screen state holding only error content, with every other
 * field at its default.
 */
package com.obnetor.xfdm.feature.download

private suspend fun kotlinx.coroutines.flow.FlowCollector<MediaDownloadScreenState>.invoke(cause: Throwable) {
    emit(
        MediaDownloadScreenState(
            content = com.obnetor.xfdm.feature.download.DownloadUiState.Error("下载记录暂时无法读取"),
        )
    )
}
