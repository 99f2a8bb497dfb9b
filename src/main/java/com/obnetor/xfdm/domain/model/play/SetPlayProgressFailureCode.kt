package com.obnetor.xfdm.domain.model.play

/**
 * Lists failure codes for saving play progress, including Busy and Unknown.
 */
enum class SetPlayProgressFailureCode {
    NotSignedIn,
    NotFound,
    Invalid,
    Busy,
    Unknown,
}
