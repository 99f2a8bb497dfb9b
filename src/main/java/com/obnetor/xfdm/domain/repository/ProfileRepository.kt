package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import kotlinx.coroutines.flow.Flow
import app.profile.ProfileExamCaptchaToken
import app.profile.ProfilePageData
import app.profile.ProfileUpdateInput

/**
 * Paging calls take limit then offset, so limit 24 with offset 48 asks for the third page.
 */
interface ProfileRepository {
    fun observeProfilePageData(): Flow<ProfilePageData?>
    /**
     * A successful Result can hold null, which is distinct from a failure.
     */
    suspend fun getProfileByName(name: String): Result<ProfilePageData?>
    suspend fun removeFavorite(animeId: Long): Result<Unit>
    suspend fun updateFavoriteStatus(animeId: Long, status: FavoriteStatus): Result<Unit>
    suspend fun submitExamAnswer(part: ProfileExamPart, answer: String): Result<Unit>
    suspend fun getUserByName(name: String): Result<String?>
    suspend fun updateProfile(input: ProfileUpdateInput): Result<Unit>
    suspend fun verifyExamCaptcha(answer: String, captchaToken: ProfileExamCaptchaToken): Result<Unit>
    /**
     * startExam and loadExamPart take the same captcha token type that verifyExamCaptcha receives.
     */
    suspend fun startExam(captchaToken: ProfileExamCaptchaToken): Result<Unit>
    suspend fun loadExamPart(part: ProfileExamPart, captchaToken: ProfileExamCaptchaToken): Result<Unit>
    suspend fun submitExam(examId: String, answers: List<String>): Result<Unit>
    suspend fun refreshProfile(): Result<Unit>
    suspend fun clearCache(): Result<Unit>
    suspend fun getHistory(limit: Int, offset: Int): Result<Unit>
    suspend fun uploadAvatar(bytes: ByteArray): Result<String?>
    suspend fun removeHistory(animeId: Long): Result<Unit>
    suspend fun getMyComments(limit: Int, offset: Int): Result<Unit>
    suspend fun updateNickname(nickname: String): Result<Unit>
    suspend fun getFavorites(status: FavoriteStatus, limit: Int, offset: Int): Result<Unit>
    fun observeSignedIn(): Flow<Boolean>
    suspend fun searchProfiles(keyword: String, limit: Int, offset: Int): Result<Unit>

    /**
     * Returns null instead of a Result. The defaults ask for the first page of each list: 20
     * profile items, 24 history and 50 favorites.
     */
    suspend fun loadProfilePageData(
        profileLimit: Int = 20,
        profileOffset: Int = 0,
        historyLimit: Int = 24,
        historyOffset: Int = 0,
        favoritesLimit: Int = 50,
        favoritesOffset: Int = 0
    ): ProfilePageData?

    suspend fun loadCachedProfilePageData(
        profileLimit: Int = 20,
        profileOffset: Int = 0,
        historyLimit: Int = 24,
        historyOffset: Int = 0
    ): ProfilePageData?

    // Continue-watching list taken from the full profile page data
    suspend fun loadContinueWatching(limit: Int, offset: Int) =
        loadProfilePageData(limit, offset)?.continueWatching ?: emptyList()
}
