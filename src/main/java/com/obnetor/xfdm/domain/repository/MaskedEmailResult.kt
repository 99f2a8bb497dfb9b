/*
 * Masked email request outcome: success with nullable email and expiry strings, or failure with
 * code, message and optional retry seconds.
 */
package com.obnetor.xfdm.domain.repository

sealed interface MaskedEmailResult {
    data class Success(
        val maskedEmail: String?,
        val expiresAt: String?,
    ) : MaskedEmailResult

    data class Failure(
        val code: String,
        val message: String,
        val retryAfterSeconds: Int? = null,
        val cause: Throwable? = null,
    ) : MaskedEmailResult
}
