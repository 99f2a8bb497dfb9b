/*
 * Reduces a tag map to known keys whose values fit each key's format. Empty values become
 * "unknown", and values that fail the format or contain sensitive data become "redacted". Keys not
 * in ALLOWED_TAGS are dropped.
 */
package com.obnetor.xfdm.core.observability

object TagSanitizer {
    /**
     * A letter followed by up to 47 letters, digits, underscores, dots or hyphens, so at most 48
     * chars.
     */
    val NAME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_.-]{0,47}$")
    val NUMERIC_ID_PATTERN = Regex("^[0-9]{1,19}$")
    /**
     * Either a hyphenated UUID or a token of 8 to 64 letters, digits, underscores or hyphens.
     */
    val UUID_OR_TOKEN_PATTERN = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$|^[A-Za-z0-9_-]{8,64}$",
    )
    /**
     * Accepts 100 through 599.
     */
    val HTTP_STATUS_PATTERN = Regex("^[1-5][0-9]{2}$")
    val ERROR_CODE_PATTERN = Regex("^[A-Z][A-Z0-9_]{0,63}$")
    /**
     * Only lowercase "true" or "false" pass.
     */
    val BOOLEAN_PATTERN = Regex("^(true|false)$")

    val ALLOWED_TAGS = mapOf(
        "transport" to NAME_PATTERN,
        "issue_action" to NAME_PATTERN,
        "issue_request_id" to UUID_OR_TOKEN_PATTERN,
        "source_code" to NAME_PATTERN,
        "route_tier" to NAME_PATTERN,
        "candidate_count" to NUMERIC_ID_PATTERN,
        "candidate_index" to NUMERIC_ID_PATTERN,
        "selection_outcome" to NAME_PATTERN,
        "end_reason" to NAME_PATTERN,
        "network_type" to NAME_PATTERN,
        "player" to NAME_PATTERN,
        "app_channel" to NAME_PATTERN,
        "episode_id" to NUMERIC_ID_PATTERN,
        "anime_id" to NUMERIC_ID_PATTERN,
        "error_stage" to NAME_PATTERN,
        "error_code" to ERROR_CODE_PATTERN,
        "http_status" to HTTP_STATUS_PATTERN,
        "issue_error" to NAME_PATTERN,
        "recovered" to BOOLEAN_PATTERN,
    )

    /**
     * Emptiness is checked before the pattern, so a blank value gives "unknown", not "redacted".
     * For example, "http_status" with " 404 " yields "404", "600" yields "redacted" and "" yields
     * "unknown", while a key "foo" is left out. The output keeps the input's key order.
     */
    fun sanitize(tags: Map<String, String>): Map<String, String> {
        val sanitized = mutableMapOf<String, String>()
        tags.forEach { (key, rawValue) ->
            val pattern = ALLOWED_TAGS[key] ?: return@forEach
            val value = rawValue.trim()
            sanitized[key] = when {
                value.isEmpty() -> "unknown"
                !pattern.matches(value) -> "redacted"
                LogRedactor.INSTANCE.containsSensitiveData(value) -> "redacted"
                else -> value
            }
        }
        return sanitized
    }
}
