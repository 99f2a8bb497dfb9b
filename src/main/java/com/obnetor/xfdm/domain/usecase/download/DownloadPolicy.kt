/*
 * resume takes no arguments and forwards straight to resumePending, with no checks.
 */
package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Resumes the pending downloads.
 */
class DownloadPolicy(private val repository: MediaDownloadRepository) {
    suspend fun resume() = repository.resumePending()
}
