package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Deletes a download with its cached media and attachments.
 */
class DeleteDownloadUseCase(private val repository: MediaDownloadRepository) {
    suspend fun delete(id: String) = repository.delete(id)
}
