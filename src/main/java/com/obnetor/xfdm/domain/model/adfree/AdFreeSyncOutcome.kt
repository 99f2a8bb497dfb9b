/*
 * Enumerates the five possible outcomes of one ad-free sync attempt.
 */
package com.obnetor.xfdm.domain.model.adfree

enum class AdFreeSyncOutcome {
    Updated,
    Unchanged,
    RetainedAfterFailure,
    SkippedByThrottle,
    NoAccount
}
