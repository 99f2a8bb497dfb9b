/*
 * Normalizes a discover query before passing it to the repository, so the repository only ever
 * receives the normalized form.
 */
package com.obnetor.xfdm.domain.usecase.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import discover.DiscoverQuery

class GetDiscoverItemsUseCase(
    private val repository: MediaUploadRepository
) {
    suspend fun fetchDiscoverItems(query: DiscoverQuery) =
        repository.discover(query.normalized())
}
