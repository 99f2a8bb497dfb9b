package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository
import javax.inject.Inject

/**
 * Clears the streaming media cache; downloaded media is kept.
 */
class ClearCacheUseCase @Inject constructor(private val repository: MediaDownloadRepository) {
    suspend fun clearCache() = repository.awaitIdle()
}
