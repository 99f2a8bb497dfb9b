/*
 * pause forwards the String id to the repository and returns Unit.
 */
package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Pauses a download.
 */
class PauseDownloadUseCase(private val repository: MediaDownloadRepository) {
    suspend fun pause(id: String) = repository.pause(id)
}
