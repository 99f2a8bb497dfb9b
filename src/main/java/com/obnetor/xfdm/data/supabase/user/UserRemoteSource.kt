/*
 * Remote contract for the signed-in user: session and profile reads, the membership snapshot,
 * username checks, sign-up, sign-out, password reset, and live flows of user, session, membership
 * status and ad session state.
 */
package com.obnetor.xfdm.data.supabase.user

import app.payment.MembershipSnapshot
import app.profile.ProfileExamCaptchaToken
import app.session.LoginIdentifier
import app.session.UserProfile
import app.session.UserSessionState
import app.session.UsernameAvailability
import com.obnetor.xfdm.domain.model.user.MembershipStatus
import com.obnetor.xfdm.domain.repository.MaskedEmailResult
import com.obnetor.xfdm.domain.repository.Outcome
import com.obnetor.xfdm.domain.repository.SignInResult
import com.obnetor.xfdm.domain.repository.SignUpResult
import dravovex.AdSessionState
import kotlinx.coroutines.flow.Flow

/**
 * One-shot calls are suspending. The observe methods instead return a Flow right away and take no
 * Continuation.
 */
interface UserRemoteSource {
    /**
     * Nullable, so callers must handle having no session user id.
     */
    suspend fun currentSessionUserId(): String?

    suspend fun checkUsernameAvailable(username: String): UsernameAvailability

    /**
     * The membership snapshot may also be null.
     */
    suspend fun currentMembershipSnapshot(): MembershipSnapshot?

    suspend fun signOut()

    /**
     * Returns a nullable UserProfile.
     */
    suspend fun refreshCurrentUser(): UserProfile?

    suspend fun watchTokenRefresh()

    fun observeCurrentUser(): Flow<UserSessionState>

    /**
     * Emits a plain Boolean for the session.
     */
    fun observeSession(): Flow<Boolean>

    /**
     * Emits nullable MembershipStatus values.
     */
    fun observeSettings(): Flow<MembershipStatus?>

    /**
     * Emits AdSessionState values.
     */
    fun observeTokens(): Flow<AdSessionState>

    /**
     * Takes the e-mail and a captcha token, and returns a MaskedEmailResult.
     */
    suspend fun requestPasswordReset(email: String, captcha: ProfileExamCaptchaToken): MaskedEmailResult

    /**
     * The second reset step, taking the same three fields as PasswordResetConfirmBody: e-mail,
     * code and new password.
     */
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String): Outcome

    /**
     * E-mail, password and username are all sent together in one call.
     */
    suspend fun signUp(email: String, password: String, username: String): SignUpResult

    /**
     * Takes a login identifier and a password, and returns a SignInResult.
     */
    suspend fun uploadAvatar(identifier: LoginIdentifier, password: String): SignInResult
}
