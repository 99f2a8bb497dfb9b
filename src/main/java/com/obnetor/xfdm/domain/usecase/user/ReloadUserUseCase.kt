/*
 * Suspends while the repository refreshes the current user, then returns the repository's result.
 */
package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class ReloadUserUseCase(private val repository: LibrarySearchRepository) {
    suspend fun reloadUser() = repository.refreshCurrentUser()
}
