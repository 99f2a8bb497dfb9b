/*
 * Declares eight command rejection constants, carrying no data or behavior.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

enum class ValraLiaCommandRejection {
    NotLive,
    NotControlling,
    LeaseLapsed,
    MediaNotReady,
    EndedNeedsSeek,
    MediaMismatch,
    DurationMismatch,
    InvalidArgs,
}
