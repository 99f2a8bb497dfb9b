package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.ValraLiaLiveness
import app.valralia.ValraLiaState

/**
 * Pure reducer that keeps the room snapshot stream monotone.
 */
object ValraLiaReducer {

    /** Why an incoming snapshot was ignored. */
    enum class IgnoreReason {
        ForeignRoom,    // roomId mismatch
        Stale,          // revision < current.revision
        Duplicate,      // identical to the current snapshot
        AfterTerminal,  // a terminal snapshot already won
    }

    /** Why a snapshot forces the caller to refetch the room state. */
    enum class RefetchReason {
        SameRevisionDiverged, // same revision, different state
        EpochRegression,      // a media/control epoch went backwards
    }

    sealed interface ReduceOutcome {
        /** [gap] = more than one revision was skipped. */
        data class Applied(val snapshot: ValraLiaState, val gap: Boolean) : ReduceOutcome
        data class Ignored(val reason: IgnoreReason) : ReduceOutcome
        data class Refetch(val reason: RefetchReason) : ReduceOutcome
    }

    /**
     * Returns the newer of two liveness reports. A different `controlEpoch` decides
     * by the greater epoch; within the same epoch the later `serverNow` wins.
     *
     * A null [candidate] keeps [current]; a null [current] accepts [candidate].
     */
    fun pickNewer(current: ValraLiaLiveness?, candidate: ValraLiaLiveness?): ValraLiaLiveness? {
        if (candidate == null) return current
        if (current == null) return candidate
        // The epoch decides before the clock, so epoch 3 at 10:00 beats epoch 2 at 10:05.
        val newer = if (candidate.controlEpoch != current.controlEpoch) {
            candidate.controlEpoch > current.controlEpoch
        } else {
            // isAfter is strict, so an equal serverNow keeps current.
            candidate.serverNow.isAfter(current.serverNow)
        }
        return if (newer) candidate else current
    }

    /**
     * Decide what to do with [incoming] given the last applied [current] snapshot
     * (null on the first applied). A gap (more than one revision skipped) is still
     * applied but flagged.
     */
    fun applyIncoming(current: ValraLiaState?, incoming: ValraLiaState): ReduceOutcome {
        if (current == null) {
            // The first snapshot is taken with no checks, even a terminal one.
            return ReduceOutcome.Applied(incoming, gap = false)
        }
        // Room match is checked first, so a foreign snapshot after a terminal one is reported as
        // ForeignRoom.
        if (incoming.roomId != current.roomId) {
            return ReduceOutcome.Ignored(IgnoreReason.ForeignRoom)
        }
        // Once terminal, even higher revisions are ignored; only an exact repeat counts as
        // Duplicate.
        if (current is ValraLiaState.ValraLiaTerminal) {
            return ReduceOutcome.Ignored(if (incoming == current) IgnoreReason.Duplicate else IgnoreReason.AfterTerminal)
        }
        if (incoming.revision < current.revision) {
            return ReduceOutcome.Ignored(IgnoreReason.Stale)
        }
        if (incoming.revision == current.revision) {
            return if (incoming == current) {
                ReduceOutcome.Ignored(IgnoreReason.Duplicate)
            } else {
                // Two different states under one revision cannot be ordered, so neither is kept.
                ReduceOutcome.Refetch(RefetchReason.SameRevisionDiverged)
            }
        }
        // Epochs are compared only between two Open snapshots; other transitions skip this check.
        if (incoming is ValraLiaState.ValraLiaOpen && current is ValraLiaState.ValraLiaOpen) {
            if (incoming.mediaEpoch < current.mediaEpoch || incoming.controlEpoch < current.controlEpoch) {
                return ReduceOutcome.Refetch(RefetchReason.EpochRegression)
            }
        }
        // Current revision 5: incoming 6 gives no gap, incoming 7 gives a gap.
        val gap = incoming.revision > current.revision + 1
        return ReduceOutcome.Applied(incoming, gap = gap)
    }
}
