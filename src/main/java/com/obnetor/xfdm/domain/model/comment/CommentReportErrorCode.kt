/*
 * Enumerates the seven error codes a comment report can produce.
 */
package com.obnetor.xfdm.domain.model.comment

enum class CommentReportErrorCode {
    NotSignedIn,
    SelfTarget,
    NotFound,
    RateLimited,
    Invalid,
    InvalidReason,
    Unknown
}
