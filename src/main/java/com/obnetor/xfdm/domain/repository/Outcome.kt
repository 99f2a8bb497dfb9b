/*
 * Payload-free result: a singleton Success, or a Failure with code, message and optional retry
 * delay.
 */
package com.obnetor.xfdm.domain.repository

sealed interface Outcome {
    data object Success : Outcome

    data class Failure(
        val code: String,
        val message: String,
        val retryAfterSeconds: Int? = null,
        val cause: Throwable? = null,
    ) : Outcome
}
