package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlaybackProbeOutcome

/**
 * Record for one candidate probe.
 *
 * @property candidateIndex Candidate probed.
 * @property outcome Outcome of the probe.
 * @property validBytes Valid bytes read.
 * @property elapsedNanos Time the probe took.
 */
data class PlaybackProbeSample(
    val candidateIndex: Int,
    val outcome: PlaybackProbeOutcome,
    val validBytes: Long,
    val elapsedNanos: Long,
)
