package com.obnetor.xfdm.domain.usecase.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import discover.AudioUpload

class GetDiscoverSectionUseCase(
    private val repository: MediaUploadRepository
) {
    /**
     * Only the upload's id is passed on; its other fields are not.
     */
    suspend fun fetchDiscoverSection(upload: AudioUpload) =
        repository.uploadAudio(upload.id)
}
