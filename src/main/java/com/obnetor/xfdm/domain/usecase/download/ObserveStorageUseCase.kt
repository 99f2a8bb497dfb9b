package com.obnetor.xfdm.domain.usecase.download

import app.cache.store.MediaDownloadStorageSummary
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository
import kotlinx.coroutines.flow.Flow

/**
 * Observes the storage taken by offline downloads and the streaming cache.
 */
class ObserveStorageUseCase(private val repository: MediaDownloadRepository) {
    val summary: Flow<MediaDownloadStorageSummary>
        get() = repository.observeAll()
}
