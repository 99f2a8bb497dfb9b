/*
 * Forwards an exam part and its status to the profile repository.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.repository.ProfileRepository

class SaveExamPartUseCase(private val repository: ProfileRepository) {
    /**
     * Returns the result of startExamAttempt; the status string is not checked here.
     */
    suspend fun saveExamPart(part: ProfileExamPart, status: String) =
        repository.startExamAttempt(part, status)
}
