package com.obnetor.xfdm.domain.model.play

/**
 * Names the ways a ValraLia media match can fail: missing identity or changed revision.
 */
enum class ValraLiaMediaMismatch {
    IdentityMissing,
    RevisionChanged,
}
