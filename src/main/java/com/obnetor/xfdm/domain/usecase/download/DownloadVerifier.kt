package com.obnetor.xfdm.domain.usecase.download

import app.cache.store.DownloadRequestResult
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Starts the offline download of an episode.
 */
class DownloadVerifier(private val repository: MediaDownloadRepository) {
    suspend fun download(episodeId: Long): DownloadRequestResult = repository.start(episodeId)
}
