/*
 * Passes an anime query straight to the repository's sageAnimes call and returns its result
 * unchanged.
 */
package com.obnetor.xfdm.domain.usecase.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import discover.AnimeQuery

class GetDiscoverFeedUseCase(
    private val repository: MediaUploadRepository
) {
    suspend fun fetchDiscoverFeed(query: AnimeQuery) =
        repository.sageAnimes(query)
}
