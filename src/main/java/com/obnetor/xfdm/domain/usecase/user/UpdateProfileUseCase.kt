/*
 * Maps profile fields onto the repository's signUp title, subtitle and description.
 */
package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class UpdateProfileUseCase(
    private val repository: LibrarySearchRepository,
) {
    /**
     * Name and address are trimmed of surrounding whitespace, while the library id is passed as
     * given.
     */
    suspend operator fun invoke(displayName: String, libraryId: String, address: String) =
        repository.signUp(
            title = displayName.trim(),
            subtitle = libraryId,
            description = address.trim(),
        )
}
