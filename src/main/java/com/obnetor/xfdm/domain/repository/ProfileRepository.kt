/*
 * Declares the profile data operations: observing the session, profile and email updates, a
 * captcha-gated exam, watch progress, favorites, orders and a custom avatar. Most members are
 * suspending calls that return a result type, while observeProfile and observePlayProgressRevision
 * return Flows. Several loaders come as live and cached pairs. The cached profile-page loader
 * shares the live one's history and favorites defaults but takes no order paging.
 */
package com.obnetor.xfdm.domain.repository

import anime.detail.CachedAnimeWatchProgress
import app.profile.DeletePlayProgressResult
import app.profile.EmailChangeResult
import app.profile.EmailVerificationResult
import app.profile.ExamResult
import app.profile.OrderDetailResult
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileExamAnswer
import app.profile.ProfileExamCaptchaToken
import app.profile.ProfileExamStatus
import app.profile.ProfileFavoritePage
import app.profile.ProfileOrderPage
import app.profile.ProfilePageData
import app.profile.ProfileUpdateInput
import app.profile.ProofResult
import app.profile.SetFavoriteResult
import app.profile.SubmitResult
import app.profile.UpdateResult
import app.session.UserSessionState
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import kotlinx.coroutines.flow.Flow

interface ProfileRepository {
    fun observeProfile(): Flow<UserSessionState>
    suspend fun confirmEmailChange(code: String): EmailChangeResult
    suspend fun setAnimeFavorite(animeId: Long, status: FavoriteStatus?): SetFavoriteResult
    suspend fun startExamAttempt(part: ProfileExamPart, captchaProofId: String): SubmitResult
    suspend fun confirmEmailVerification(code: String): EmailChangeResult
    suspend fun updateProfile(input: ProfileUpdateInput): UpdateResult
    /**
     * Both request calls need a ProfileExamCaptchaToken and return EmailVerificationResult, while
     * both confirm calls take only a code string and return the same EmailChangeResult type.
     */
    suspend fun requestEmailChange(newEmail: String, token: ProfileExamCaptchaToken): EmailVerificationResult
    suspend fun requestEmailVerification(token: ProfileExamCaptchaToken): EmailVerificationResult
    /**
     * startExamAttempt takes the proof id that verifyExamCaptcha returns.
     */
    suspend fun verifyExamCaptcha(part: ProfileExamPart, token: ProfileExamCaptchaToken): ProofResult
    suspend fun submitExamAttempt(attemptId: String, answers: List<ProfileExamAnswer>): ExamResult
    /**
     * Takes no id and returns the same result type as deletePlayProgress, which is limited to one
     * anime.
     */
    suspend fun clearPlayProgress(): DeletePlayProgressResult
    suspend fun deletePlayProgress(animeId: Long): DeletePlayProgressResult
    suspend fun getExamStatus(): ProfileExamStatus?
    suspend fun loadContinueWatching(limit: Int, offset: Int): List<ProfileContinueWatchingItem>
    suspend fun submitCustomAvatar(imageBytes: ByteArray): ProfileCustomAvatarResult
    suspend fun loadCachedAnimeWatchProgress(animeId: Long): CachedAnimeWatchProgress

    /**
     * Returns null instead of a Result. The defaults ask for the first page of each list: 24
     * history, 50 favorites and 20 orders.
     */
    suspend fun loadProfilePageData(
        historyLimit: Int = 24,
        historyOffset: Int = 0,
        favoritesLimit: Int = 50,
        favoritesOffset: Int = 0,
        ordersLimit: Int = 20,
        ordersOffset: Int = 0,
    ): ProfilePageData?

    suspend fun loadCachedProfilePageData(
        historyLimit: Int = 24,
        historyOffset: Int = 0,
        favoritesLimit: Int = 50,
        favoritesOffset: Int = 0,
    ): ProfilePageData?

    suspend fun loadCachedContinueWatching(limit: Int, offset: Int): List<ProfileContinueWatchingItem>
    suspend fun getMyOrder(orderId: String): OrderDetailResult
    /**
     * Both this loader and setAnimeFavorite accept a null FavoriteStatus.
     */
    suspend fun loadFavorites(status: FavoriteStatus?, limit: Int, offset: Int): ProfileFavoritePage
    fun observePlayProgressRevision(): Flow<Long>
    /**
     * The order status filter is a plain nullable String, not an enum like the favorites filter.
     */
    suspend fun loadOrders(status: String?, limit: Int, offset: Int): ProfileOrderPage
}
