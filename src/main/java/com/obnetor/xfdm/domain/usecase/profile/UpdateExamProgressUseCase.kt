/*
 * Passes username and captcha token to ProfileRepository.requestEmailChange unchanged and returns
 * its result as is.
 */
package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ProfileExamCaptchaToken
import com.obnetor.xfdm.domain.repository.ProfileRepository

class UpdateExamProgressUseCase(
    private val repository: ProfileRepository
) {
    suspend fun updateExamProgress(
        username: String,
        captchaToken: ProfileExamCaptchaToken
    ) = repository.requestEmailChange(username, captchaToken)
}
