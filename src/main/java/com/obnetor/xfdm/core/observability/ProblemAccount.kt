/*
 * Account identity for problem reports, with a normalization step that validates it.
 */
package com.obnetor.xfdm.core.observability

import java.util.Locale

data class ProblemAccount(
    val userId: String,
    val email: String?,
) {
    fun normalized(): ProblemAccount? {
        val normalizedUserId = userId.trim()
        if (!ValidationPatterns.UUID_PATTERN.matches(normalizedUserId)) return null
        val normalizedEmail = email?.trim()?.lowercase(Locale.ROOT)
        val emailValue = normalizedEmail
            ?.takeIf { it.length in 3..254 && ValidationPatterns.EMAIL_PATTERN.matches(it) && !ValidationPatterns.SENSITIVE_CONTENT_PATTERN.containsMatchIn(it) }
        return ProblemAccount(normalizedUserId, emailValue)
    }
}
