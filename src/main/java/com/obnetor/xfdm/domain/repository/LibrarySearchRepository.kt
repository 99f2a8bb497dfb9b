package com.obnetor.xfdm.domain.repository

import app.profile.ProfileExamCaptchaToken
import app.session.LoginIdentifier
import app.session.UserProfile
import app.session.UserSessionState
import app.session.UsernameAvailability
import dravovex.AdSessionState
import kotlinx.coroutines.flow.Flow

interface LibrarySearchRepository {
  suspend fun requestPasswordReset(value: String, captcha: ProfileExamCaptchaToken): MaskedEmailResult

  suspend fun signOut()

  suspend fun checkUsernameAvailable(username: String): UsernameAvailability

  /**
   * The four observe methods return raw Flows without suspending; every other member suspends.
   */
  fun observeFavorites(): Flow<Boolean>

  fun observeRecent(): Flow<UserSessionState>

  fun observeResults(): Flow<AdSessionState>

  fun observeTrending(): Flow<Boolean>

  /**
   * Three String arguments in a row, so a swapped order still compiles unnoticed.
   */
  suspend fun signUp(title: String, subtitle: String, description: String): SignUpResult

  suspend fun fetchConfig(): UserProfile?

  suspend fun signIn(identifier: LoginIdentifier, password: String): SignInResult

  suspend fun refreshCurrentUser(): UserProfile?

  suspend fun confirmPasswordReset(token: String, password: String, confirmPassword: String): Outcome
}
