/*
 * Forwards an audio upload to the repository's recentlyUpdated call and returns its result
 * unchanged, with no checks.
 */
package com.obnetor.xfdm.domain.usecase.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import discover.AudioUpload

class GetDiscoverSectionUseCase(
    private val repository: MediaUploadRepository
) {
    suspend fun fetchDiscoverSection(upload: AudioUpload) =
        repository.recentlyUpdated(upload)
}
