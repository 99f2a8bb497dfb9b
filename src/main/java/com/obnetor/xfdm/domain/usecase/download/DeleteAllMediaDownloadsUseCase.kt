/*
 * Injectable wrapper; invoking it suspends until the repository's deleteAll finishes and returns
 * what that returns.
 */
package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository
import javax.inject.Inject

/**
 * Deletes every download.
 */
class DeleteAllMediaDownloadsUseCase @Inject constructor(private val repository: MediaDownloadRepository) {
    suspend operator fun invoke() = repository.deleteAll()
}
