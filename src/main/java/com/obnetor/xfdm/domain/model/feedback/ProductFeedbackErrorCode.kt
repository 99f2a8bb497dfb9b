/*
 * Turns an error code string into a typed error, so callers branch on enum values instead of raw
 * text.
 */
package com.obnetor.xfdm.domain.model.feedback

/**
 * Every unrecognized code resolves to [Unknown].
 */
enum class ProductFeedbackErrorCode {
    Unauthorized,
    QueryTooShort,
    InvalidRequest,
    RateLimited,
    Banned,
    OpenSlotLimit,
    RetryableConflict,
    NotFound,
    AlreadySupported,
    Unknown;

    companion object {
        /**
         * Matching is exact and case-sensitive. Both "open_slot_limit" and "open_limit_exceeded"
         * map to OpenSlotLimit, while "Rate_Limited" with capitals yields Unknown.
         */
        fun fromCode(code: String): ProductFeedbackErrorCode = when (code) {
            "unauthorized" -> Unauthorized
            "query_too_short" -> QueryTooShort
            "invalid_request" -> InvalidRequest
            "rate_limited" -> RateLimited
            "banned" -> Banned
            "open_slot_limit", "open_limit_exceeded" -> OpenSlotLimit
            "retryable_conflict" -> RetryableConflict
            "not_found" -> NotFound
            "already_supported" -> AlreadySupported
            else -> Unknown
        }
    }
}
