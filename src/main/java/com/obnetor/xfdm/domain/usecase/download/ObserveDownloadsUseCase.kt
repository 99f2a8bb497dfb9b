/*
 * Exposes the repository's download list Flow as a property.
 */
package com.obnetor.xfdm.domain.usecase.download

import app.cache.store.MediaDownloadItem
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository
import kotlinx.coroutines.flow.Flow

/**
 * Observes every offline download with its state.
 */
class ObserveDownloadsUseCase(private val repository: MediaDownloadRepository) {
    /**
     * A getter, so each read calls observeChanges again instead of reusing one Flow.
     */
    val downloads: Flow<List<MediaDownloadItem>>
        get() = repository.observeChanges()
}
