/*
 * Suspending contract for the profile screens: membership plans, preset avatars, favorites,
 * continue watching and play progress, the exam flow, e-mail verification and change, profile
 * updates and orders. startExamAttempt and submitExamAttempt both take a clientVerificationToken,
 * so starting an attempt and submitting its answers share that token. ProfileExamCaptchaToken is
 * the captcha type used by both the exam and the e-mail requests.
 */
package com.obnetor.xfdm.data.supabase.profile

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
import app.profile.ProfileMembershipPlan
import app.profile.ProfileOrderPage
import app.profile.ProfilePresetAvatar
import app.profile.ProfileUpdateInput
import app.profile.ProofResult
import app.profile.SetFavoriteResult
import app.profile.SubmitResult
import app.profile.UpdateResult
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

/**
 * Suspending source. Favorites are paged by page and pageSize; continue watching and orders by
 * limit and offset.
 */
interface ProfileExamRemoteSource {
    suspend fun fetchMembershipPlans(): List<ProfileMembershipPlan>

    suspend fun fetchPresetAvatars(): List<ProfilePresetAvatar>

    suspend fun confirmEmailChange(content: String): EmailChangeResult

    /**
     * statusType may be null; paging is by page and page size.
     */
    suspend fun fetchFavorites(statusType: FavoriteStatus?, page: Int, pageSize: Int): ProfileFavoritePage

    /**
     * status is nullable, so one call can set a status or pass none.
     */
    suspend fun setAnimeFavorite(animeId: Long, status: FavoriteStatus?): SetFavoriteResult

    /**
     * Continue watching pages by limit and offset, unlike favorites.
     */
    suspend fun fetchContinueWatching(limit: Int, offset: Int): List<ProfileContinueWatchingItem>

    /**
     * Deletes progress for one anime. clearPlayProgress takes no id and returns the same result
     * type.
     */
    suspend fun deletePlayProgress(animeId: Long): DeletePlayProgressResult

    /**
     * Takes the exam part and the captcha result, and returns a ProofResult.
     */
    suspend fun verifyExamCaptcha(part: ProfileExamPart, captchaResult: ProfileExamCaptchaToken): ProofResult

    suspend fun startExamAttempt(part: ProfileExamPart, clientVerificationToken: String): SubmitResult

    /**
     * records is keyed by question id, so its order does not matter.
     */
    suspend fun submitExamAttempt(clientVerificationToken: String, records: List<ProfileExamAnswer>): ExamResult

    /**
     * The exam status may come back null.
     */
    suspend fun fetchExamStatus(): ProfileExamStatus?

    suspend fun requestEmailVerification(captchaResult: ProfileExamCaptchaToken): EmailVerificationResult

    /**
     * Takes the new address and a captcha token, and returns EmailVerificationResult.
     * confirmEmailChange takes a content string and returns EmailChangeResult.
     */
    suspend fun requestEmailChange(newEmail: String, captchaResult: ProfileExamCaptchaToken): EmailVerificationResult

    /**
     * Pairs with requestEmailVerification in the same way that confirmEmailChange pairs with
     * requestEmailChange.
     */
    suspend fun confirmEmailVerification(content: String): EmailChangeResult

    suspend fun updateProfile(input: ProfileUpdateInput): UpdateResult

    /**
     * status may be null; orders page by limit and offset.
     */
    suspend fun fetchOrders(status: String?, limit: Int, offset: Int): ProfileOrderPage

    suspend fun clearPlayProgress(): DeletePlayProgressResult

    /**
     * Reads one order by its order number.
     */
    suspend fun fetchOrder(orderNo: String): OrderDetailResult
}
