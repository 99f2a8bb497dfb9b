package com.obnetor.xfdm.domain.usecase.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import discover.AnimeQuery

class GetDiscoverFeedUseCase(
    private val repository: MediaUploadRepository
) {
    /**
     * Only the query's key reaches the repository; other fields are not passed.
     */
    suspend fun fetchDiscoverFeed(query: AnimeQuery) =
        repository.uploadVideo(query.key)
}
