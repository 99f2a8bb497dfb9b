/*
 * Checks and cleans user text. validate returns the first failing rule in a fixed order: blank,
 * then forbidden characters, then a limit of 200 code points. sanitize removes unsafe characters
 * without trimming or enforcing length.
 */
package app.valralia

object TextValidator {
    sealed interface ValidationResult {
        data object Valid : ValidationResult
        data object Blank : ValidationResult
        data object Forbidden : ValidationResult
        data class TooLong(val codePoints: Int) : ValidationResult
    }

    fun codePointLength(text: String): Int =
        text.codePointCount(0, text.length)

    fun validate(text: String): ValidationResult {
        // Empty text and text made only of listed space or zero-width characters count as Blank.
        // Tabs and newlines are not blank, so "\n" reaches the next check and returns Forbidden.
        if (text.all { character -> character.isBlankChar() }) {
            return ValidationResult.Blank
        }
        if (text.any { character -> character.isUnsafeChar() }) {
            return ValidationResult.Forbidden
        }
        // Counts code points, not chars, so a surrogate-pair emoji counts once and 200 such emoji
        // (400 chars) are still Valid.
        val length = codePointLength(text)
        if (length > 200) {
            return ValidationResult.TooLong(length)
        }
        return ValidationResult.Valid
    }

    // Line breaks and tabs become spaces; other control and bidi characters are dropped.
    fun sanitize(text: String): String {
        // When nothing is unsafe, the same string is returned without copying.
        if (text.none { character -> character.isUnsafeChar() }) {
            return text
        }
        return buildString(text.length) {
            text.forEach { character ->
                when {
                    character == '\n' || character == '\r' || character == '\t' -> append(' ')
                    character.isUnsafeChar() -> Unit
                    else -> append(character)
                }
            }
        }
    }

    fun Char.isBlankChar(): Boolean = when (this) {
        ' ', '\u00A0', '\u1680', '\u202F', '\u205F', '\u3000', '\uFEFF' -> true
        in '\u2000'..'\u200D' -> true
        else -> false
    }

    fun Char.isUnsafeChar(): Boolean = when (this) {
        in '\u0000'..'\u001F' -> true
        in '\u007F'..'\u009F' -> true
        '\u2028', '\u2029' -> true
        in '\u202A'..'\u202E' -> true
        in '\u2066'..'\u2069' -> true
        else -> false
    }
}
