package app.remote

import io.github.jan.supabase.exceptions.RestException

/**
 * Gateway and proxy failure codes that isRetryable treats as transient.
 */
val retryableStatusCodes: Set<Int> = setOf(502, 503, 504, 520, 521, 522, 523, 524)

// Only server errors (5xx) qualify: listed status codes, or an unspecified server error.
fun RestException.isRetryable(): Boolean = statusCode in 500..599 &&
    (
        statusCode in retryableStatusCodes ||
            error == "Unknown error"
        )

// Walks the cause chain looking for a retryable RestException.
fun Throwable.hasRetryableCause(): Boolean = generateSequence(this, Throwable::cause)
    .filterIsInstance<RestException>()
    .any { it.isRetryable() }

/**
 * Status of the innermost RestException in the cause chain, or null if none.
 */
fun Throwable.findStatusCode(): Int? = generateSequence(this, Throwable::cause)
    .filterIsInstance<RestException>()
    .lastOrNull()
    ?.statusCode
