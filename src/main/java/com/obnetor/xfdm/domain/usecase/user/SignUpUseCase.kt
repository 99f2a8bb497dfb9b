/*
 * Forwards the item id, display name and library id unchanged to the repository's password-reset
 * confirmation and returns its result.
 */
package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class SignUpUseCase(
    private val repository: LibrarySearchRepository,
) {
    suspend operator fun invoke(itemId: String, displayName: String, libraryId: String) =
        repository.confirmPasswordReset(itemId, displayName, libraryId)
}
