/*
 * Requests a password reset through the repository, passing the chosenUris string and captcha
 * token unchanged and returning its result.
 */
package com.obnetor.xfdm.domain.usecase.user

import app.profile.ProfileExamCaptchaToken
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class UploadAvatarUseCase(
    private val repository: LibrarySearchRepository,
) {
    suspend operator fun invoke(chosenUris: String, visitId: ProfileExamCaptchaToken) =
        repository.requestPasswordReset(chosenUris, visitId)
}
