package com.obnetor.xfdm.domain.usecase.download

import app.cache.store.LicenseState
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Prepares a downloaded episode for offline playback under its lease.
 */
class ResolveOfflinePlaybackUseCase(private val repository: MediaDownloadRepository) {
    suspend fun resolveOfflinePlayback(episodeId: Long, userId: String?): LicenseState =
        repository.resolveOfflinePlayback(episodeId, userId)
}
