/*
 * Checks through the repository whether the given id is available as a username.
 */
package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class FetchProfileUseCase(
    private val repository: LibrarySearchRepository,
) {
    suspend operator fun invoke(entryId: String) = repository.checkUsernameAvailable(entryId)
}
