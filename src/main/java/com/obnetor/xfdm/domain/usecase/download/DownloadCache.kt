package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Brings the stored downloads back in line with the download engine and the cache.
 */
class DownloadCache(private val repository: MediaDownloadRepository) {
    suspend fun reconcile() = repository.reconcile()
}
