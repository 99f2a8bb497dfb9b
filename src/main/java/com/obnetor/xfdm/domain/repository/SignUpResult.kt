/*
 * Represents a sign-up outcome: Success says whether email confirmation is still needed, and
 * Failure carries a code, a message and an optional cause.
 */
package com.obnetor.xfdm.domain.repository

sealed interface SignUpResult {
    data class Success(
        val needsEmailConfirmation: Boolean
    ) : SignUpResult

    /**
     * Unlike SignInResult.Failure, this has no remote code field.
     */
    data class Failure(
        val code: FailureCode,
        val message: String,
        val cause: Throwable? = null
    ) : SignUpResult

    enum class FailureCode {
        EmailTaken,
        UsernameTaken,
        WeakPassword,
        RateLimited,
        EmailDomainNotAllowed,
        Network,
        Unknown
    }
}
