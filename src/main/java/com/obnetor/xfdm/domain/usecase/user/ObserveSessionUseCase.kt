package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class ObserveSessionUseCase(private val repository: LibrarySearchRepository) {
    /**
     * Each call returns whatever observeTrending gives, with no caching or mapping here.
     */
    fun observeSession() = repository.observeTrending()
}
