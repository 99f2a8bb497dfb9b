/*
 * Result of importing a session: either the imported UserSession, or a failure holding a sign-in
 * failure code, a message and an optional remote code.
 */
package com.obnetor.xfdm.data.supabase.user

import com.obnetor.xfdm.domain.repository.SignInResult
import io.github.jan.supabase.gotrue.user.UserSession

sealed interface SessionImportResult {
    data class Failure(
        val code: SignInResult.FailureCode,
        val message: String,
        val remoteCode: String? = null
    ) : SessionImportResult

    data class ImportSession(val session: UserSession) : SessionImportResult
}
