package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ProfileExamAnswer
import com.obnetor.xfdm.domain.repository.ProfileRepository

class SubmitExamAttemptUseCase(private val repository: ProfileRepository) {
    /**
     * The answers list goes to submitExamAttempt as given, so an empty list is not filtered here.
     */
    suspend fun submitExamAttempt(attemptId: String, answers: List<ProfileExamAnswer>) =
        repository.submitExamAttempt(attemptId, answers)
}
