/*
 * Lists the eleven error codes a comment action can report, ending with Unknown.
 */
package com.obnetor.xfdm.domain.model.comment

enum class CommentErrorCode {
    NotSignedIn,

    RateLimited,

    TooLong,

    Invalid,

    NotFound,

    BlockedByKeyword,

    EmailNotVerified,

    EtiquetteRequired,

    ComprehensiveRequired,

    Banned,

    Unknown,
}
