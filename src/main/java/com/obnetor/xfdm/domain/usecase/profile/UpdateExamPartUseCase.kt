/*
 * Forwards an exam part together with a captcha token to ProfileRepository.verifyExamCaptcha and
 * returns that call's result without mapping.
 */
package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ProfileExamCaptchaToken
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.repository.ProfileRepository

class UpdateExamPartUseCase(
    private val repository: ProfileRepository
) {
    suspend fun updateExamPart(
        part: ProfileExamPart,
        captchaToken: ProfileExamCaptchaToken
    ) = repository.verifyExamCaptcha(part, captchaToken)
}
