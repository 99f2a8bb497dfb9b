/*
 * Pairs each issue type with its string code.
 */
package com.obnetor.xfdm.domain.model.feedback

enum class ProductIssueType(val code: String) {
    Bug("bug"),
    FeatureRequest("feature_request"),
    Experience("experience");

    companion object {
        /**
         * Returns null rather than a default when no code matches exactly.
         */
        fun fromCode(code: String): ProductIssueType? = entries.firstOrNull { it.code == code }
    }
}
