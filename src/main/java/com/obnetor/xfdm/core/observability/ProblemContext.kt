package com.obnetor.xfdm.core.observability

/**
 * Context attributes attached to a problem or breadcrumb, keyed by [ProblemContextKey.wireName].
 * Null values are dropped; values that look like secrets, URLs or personal identifiers are sent as
 * "redacted", and values outside the safe character set as "invalid".
 */
class ProblemContext private constructor(private val attributes: Map<String, String>) {

    fun toMap(): Map<String, String> = attributes

    fun isEmpty(): Boolean = attributes.isEmpty()

    override fun equals(other: Any?): Boolean = other is ProblemContext && other.attributes == attributes

    override fun hashCode(): Int = attributes.hashCode()

    override fun toString(): String = "ProblemContext($attributes)"

    companion object {
        val EMPTY = ProblemContext(emptyMap())

        fun empty(): ProblemContext = EMPTY

        fun of(vararg entries: Pair<ProblemContextKey, Any?>): ProblemContext {
            val values = linkedMapOf<String, String>()
            entries.forEach { (key, value) -> normalizeValue(value)?.let { values[key.wireName] = it } }
            return if (values.isEmpty()) EMPTY else ProblemContext(values)
        }

        /** A blank state reads as "unknown". */
        fun normalizeState(state: String): String = normalizeValue(state) ?: "unknown"

        private fun normalizeValue(value: Any?): String? {
            val text = value?.toString()?.trim()?.take(128) ?: return null
            if (text.isEmpty()) return null
            return when {
                ValidationPatterns.SENSITIVE_CONTENT_PATTERN.containsMatchIn(text) -> "redacted"
                ValidationPatterns.IDENTIFIER_LIKE_PATTERN.matches(text) && value !is Number -> "redacted"
                ValidationPatterns.SAFE_KEY_PATTERN.matches(text) -> text
                else -> "invalid"
            }
        }
    }
}
