/*
 * Represents a sign-in outcome: a single Success object, or a Failure with a code, a message, an
 * optional cause and an optional remote code string.
 */
package com.obnetor.xfdm.domain.repository

sealed interface SignInResult {
    /**
     * Declared as a data object, so every success is the same instance and carries no data.
     */
    data object Success : SignInResult

    data class Failure(
        val code: FailureCode,
        val message: String,
        val cause: Throwable? = null,
        val remoteCode: String? = null
    ) : SignInResult

    enum class FailureCode {
        InvalidCredentials,
        EmailNotConfirmed,
        MigrationPending,
        AccountMigrated,
        AccountLocked,
        NotFound,
        RateLimited,
        Network,
        Unknown
    }
}
