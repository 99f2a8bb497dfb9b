package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.PlaybackProbeSample
import app.brasanex.PlaybackRouteSelection
import com.obnetor.xfdm.domain.model.play.PlaybackProbeOutcome
import com.obnetor.xfdm.domain.model.play.PlaybackRouteSelectionOutcome

/**
 * Chooses which of several route candidates is played first, from the already-collected probe
 * samples. It is a pure function of the samples (no I/O).
 *
 * The fastest `FullSuccess` wins outright; otherwise a `Partial` with enough valid bytes may win on
 * throughput; otherwise candidate 0 is played in server order. The other usable candidates are returned
 * as fallbacks: `FullSuccess` first, then higher throughput, then lower candidate index; candidates
 * without a sample follow in index order.
 *
 * @param minBytes the minimum valid bytes a `FullSuccess` / `Partial` sample needs to qualify as a
 *   partial winner.
 */
class PlaybackRouteSelector(
    private val minBytes: Long = DEFAULT_THROUGHPUT_BYTE_CAP / 64,
) {

    /**
     * Selects the first-played route from the probe [samples] (each tagged to the candidate it belongs
     * to). Samples whose index lies outside `[0, candidateCount)` are ignored, and a later sample for the
     * same candidate replaces an earlier one. Deterministic: the same samples always yield the same
     * [PlaybackRouteSelection].
     *
     * Rules:
     * - one candidate → that candidate, no fallbacks ([PlaybackRouteSelectionOutcome.SingleCandidate]);
     * - the `FullSuccess` with the lowest elapsed time (then the lowest index) wins
     *   ([PlaybackRouteSelectionOutcome.FullWinner]);
     * - **else** the qualifying `Partial` with the highest throughput wins; a later one replaces the
     *   current pick only when it is more than 1% faster ([PlaybackRouteSelectionOutcome.PartialWinner]);
     * - **else** candidate 0 is played ([PlaybackRouteSelectionOutcome.ServerOrder]).
     */
    fun selectRoute(
        candidateCount: Int,
        samples: List<PlaybackProbeSample>,
    ): PlaybackRouteSelection {
        // A zero or negative count throws IllegalArgumentException before any sample is read.
        require(candidateCount > 0) { "route selection requires at least one candidate" }
        if (candidateCount == 1) {
            return PlaybackRouteSelection(0, emptyList(), PlaybackRouteSelectionOutcome.SingleCandidate)
        }
        val byIndex = samples
            .filter { it.candidateIndex in 0 until candidateCount }
            .associateBy { it.candidateIndex }

        // 1. The fastest FullSuccess wins outright.
        val fullSuccessWinner = byIndex.values
            .filter { it.outcome == PlaybackProbeOutcome.FullSuccess }
            .minWithOrNull(compareBy<PlaybackProbeSample>({ it.elapsedNanos.coerceAtLeast(1L) }, { it.candidateIndex }))
        // Elapsed times of zero or below all count as 1 ns, so such samples tie and the lower
        // index wins.
        if (fullSuccessWinner != null) {
            return buildSelection(fullSuccessWinner.candidateIndex, candidateCount, byIndex, PlaybackRouteSelectionOutcome.FullWinner)
        }

        // 2. Otherwise the qualifying Partial with the highest throughput wins; a later one replaces the
        // current pick only when it is more than 1% faster.
        val partialWinner = byIndex.values
            .filter(::qualifiesAsPartialWinner)
            .reduceOrNull { current, candidate ->
                if (isSignificantlyFaster(candidate, current)) candidate else current
            }
        // Only Partial samples get this far, because any FullSuccess already returned above. The
        // reduce visits candidates in the order each index first appeared in samples. Because of
        // the 1% margin, the pick can depend on that order.
        if (partialWinner != null) {
            return buildSelection(partialWinner.candidateIndex, candidateCount, byIndex, PlaybackRouteSelectionOutcome.PartialWinner)
        }

        // 3. Otherwise keep the server's order, starting at candidate 0.
        return buildSelection(0, candidateCount, byIndex, PlaybackRouteSelectionOutcome.ServerOrder)
    }

    private fun buildSelection(
        winnerIndex: Int,
        candidateCount: Int,
        byIndex: Map<Int, PlaybackProbeSample>,
        outcome: PlaybackRouteSelectionOutcome,
    ): PlaybackRouteSelection {
        // Only usable candidates may serve as a fallback; AuthRejected / InvalidContent / MetadataMismatch
        // ones are left out. Ranked: FullSuccess first, then higher throughput, then lower candidate index.
        val rankedOthers = byIndex.values
            .filter { it.candidateIndex != winnerIndex && isUsable(it) }
            .sortedWith(IndexTieBreakComparator(ThroughputTieBreakComparator(ProbeOutcomeComparator(), this)))
            .map { it.candidateIndex }
        // Candidates without a sample follow in index order; probed but unusable ones stay out.
        val unprobed = (0 until candidateCount).filter { index ->
            index != winnerIndex &&
                index !in rankedOthers &&
                (byIndex[index]?.let(::isUsable) ?: true)
        }
        // The winner never appears among the fallbacks, and each other index appears at most once.
        return PlaybackRouteSelection(winnerIndex, rankedOthers + unprobed, outcome)
    }

    /**
     * Whether the sample keeps its candidate eligible as a fallback, i.e. its outcome is not
     * `AuthRejected`, `InvalidContent` or `MetadataMismatch`.
     */
    private fun isUsable(sample: PlaybackProbeSample): Boolean =
        sample.outcome != PlaybackProbeOutcome.AuthRejected &&
            sample.outcome != PlaybackProbeOutcome.InvalidContent &&
            sample.outcome != PlaybackProbeOutcome.MetadataMismatch

    /**
     * A sample with no measured time (elapsedNanos of zero or below) never qualifies, however many
     * bytes it has.
     */
    private fun qualifiesAsPartialWinner(sample: PlaybackProbeSample): Boolean =
        (sample.outcome == PlaybackProbeOutcome.FullSuccess || sample.outcome == PlaybackProbeOutcome.Partial) &&
            sample.validBytes >= minBytes &&
            sample.elapsedNanos > 0L

    private fun isSignificantlyFaster(a: PlaybackProbeSample, b: PlaybackProbeSample): Boolean {
        val aThroughput = estimateThroughput(a)
        val bThroughput = estimateThroughput(b)
        // The margin is the integer b / 100. With b = 2,000,000 B/s, a must exceed 2,020,000.
        // Below 100 B/s the margin is 0, so any higher value wins.
        return aThroughput > bThroughput + bThroughput / 100L
    }

    // Bytes per second, with the counted bytes capped at DEFAULT_THROUGHPUT_BYTE_CAP.
    private fun estimateThroughput(sample: PlaybackProbeSample): Long {
        val elapsedNanos = sample.elapsedNanos.coerceAtLeast(1L)
        // Capping the bytes at 8 MiB keeps the product below Long.MAX_VALUE: 8,388,608 × 1e9 is
        // about 8.4e15. Negative byte counts count as 0. Example: 1,048,576 bytes in 500,000,000
        // ns gives 2,097,152 B/s.
        return sample.validBytes.coerceIn(0L, DEFAULT_THROUGHPUT_BYTE_CAP) * 1_000_000_000L / elapsedNanos
    }

    // FullSuccess samples sort before all others.
    private class ProbeOutcomeComparator : Comparator<PlaybackProbeSample> {
        /**
         * false sorts before true, so the arguments are swapped to put FullSuccess first.
         */
        override fun compare(o1: PlaybackProbeSample, o2: PlaybackProbeSample): Int = compareValues(
            o2.outcome == PlaybackProbeOutcome.FullSuccess,
            o1.outcome == PlaybackProbeOutcome.FullSuccess,
        )
    }

    // On a tie, the higher throughput sorts first.
    private class ThroughputTieBreakComparator(
        private val delegate: Comparator<PlaybackProbeSample>,
        private val selector: PlaybackRouteSelector,
    ) : Comparator<PlaybackProbeSample> {
        override fun compare(o1: PlaybackProbeSample, o2: PlaybackProbeSample): Int {
            val comparison = delegate.compare(o1, o2)
            if (comparison != 0) return comparison
            // The arguments are swapped so higher throughput sorts first. Throughput is recomputed
            // on every comparison.
            return compareValues(
                selector.estimateThroughput(o2),
                selector.estimateThroughput(o1),
            )
        }
    }

    // On a tie, the lower candidate index sorts first.
    private class IndexTieBreakComparator(
        private val delegate: Comparator<PlaybackProbeSample>,
    ) : Comparator<PlaybackProbeSample> {
        override fun compare(o1: PlaybackProbeSample, o2: PlaybackProbeSample): Int {
            val comparison = delegate.compare(o1, o2)
            // Ending on the index makes the order total for distinct indices, so the fallback list
            // is deterministic.
            return if (comparison != 0) comparison else compareValues(o1.candidateIndex, o2.candidateIndex)
        }
    }

    private companion object {
        /**
         * Also sets the default minBytes: 8 MiB / 64 = 131,072 bytes.
         */
        const val DEFAULT_THROUGHPUT_BYTE_CAP: Long = 8L * 1024L * 1024L
    }
}
