/*
 * Classifies raw login input as one of two identifier kinds.
 */
package app.session

sealed interface LoginIdentifier {
    /** 含 `@` → 邮箱；否则旧用户名。 */
    data class Email(val value: String) : LoginIdentifier
    data class LegacyUsername(val value: String) : LoginIdentifier

    companion object Parser {
        fun parse(raw: String): LoginIdentifier {
            val identifier = raw.trim()
            // The input is trimmed first, so " bob " yields LegacyUsername("bob").
            return if ("@" in identifier) Email(identifier) else LegacyUsername(identifier)
        }
    }
}
