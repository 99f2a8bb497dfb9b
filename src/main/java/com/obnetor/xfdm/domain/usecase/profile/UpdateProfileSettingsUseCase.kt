/*
 * Forwards only the captcha token to ProfileRepository.requestEmailVerification and returns that
 * call's result unchanged.
 */
package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ProfileExamCaptchaToken
import com.obnetor.xfdm.domain.repository.ProfileRepository

class UpdateProfileSettingsUseCase(
    private val repository: ProfileRepository
) {
    suspend fun updateSettings(
        captchaToken: ProfileExamCaptchaToken
    ) = repository.requestEmailVerification(captchaToken)
}
