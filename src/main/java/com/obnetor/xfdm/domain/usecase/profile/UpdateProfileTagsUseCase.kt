package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ProfileExamAnswer
import com.obnetor.xfdm.domain.repository.ProfileRepository

class UpdateProfileTagsUseCase(private val repository: ProfileRepository) {
    /**
     * The link list goes to updateTags as given, so an empty list is not filtered here.
     */
    suspend fun updateProfileTags(category: String, link: List<ProfileExamAnswer>) =
        repository.submitExamAttempt(category, link)
}
