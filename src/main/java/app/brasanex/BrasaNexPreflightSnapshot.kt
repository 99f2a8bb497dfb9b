/*
 * Carries a preflight verdict as plain text, with an optional status code and check time.
 */
package app.brasanex

import java.time.Instant

data class BrasaNexPreflightSnapshot(
    val verdict: String,
    val status: Int?,
    val checkedAt: Instant?
)
