/*
 * Passes the repository's favorites stream through unchanged, with no mapping or filtering.
 */
package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class ObserveUserUseCase(private val repository: LibrarySearchRepository) {
    fun observeUser() = repository.observeFavorites()
}
