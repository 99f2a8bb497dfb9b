package app.cast.session

import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus

/**
 * Detects when a cast episode has been played to its end. A completion is
 * reported at most once per session. It needs all of these:
 *  - the same episode on the same device was seen PLAYING with an advancing
 *    position ([sawPlaying])
 *  - the device then switched from Playing to Stopped
 *  - the furthest known position is within 1% of the duration (at most 5 s)
 *    of the end
 *  - the last playing position advance was at most 10 s ago
 */
internal class CastSessionTracker {
    private var lastSession: CastSession? = null
    private var sawPlaying: Boolean = false
    private var completed: Boolean = false
    // Time of the last Playing observation that started or advanced playback.
    private var lastPositionChangeMs: Long = 0L

    /**
     * Fold one [session] update observed at [nowMs].
     *
     * Returns true only for the update on which the episode was played to its
     * end; later updates of the same session return false.
     */
    fun updateSession(
        session: CastSession,
        nowMs: Long,
    ): Boolean {
        // A disconnect or an episode/device switch forgets the previous session.
        val prev = lastSession
        if (!session.connected || session.episodeId == null || prev == null || prev.episodeId != session.episodeId || prev.device?.id != session.device?.id) {
            reset()
        }
        // Null right after a reset, so an update that opens a session can never report completion.
        val prevAfterReset = lastSession
        // A zero or negative reported duration falls back to the previous update's.
        val duration = session.durationMs.takeIf { it > 0 } ?: prevAfterReset?.durationMs ?: 0L
        // If the Stopped update reports a smaller position, the previous update's position still
        // counts.
        val maxPosition = maxOf(session.positionMs, prevAfterReset?.positionMs ?: 0L)
        // 1% of the duration, at most 5 s.
        val endTolerance = minOf(5000L, duration / 100)
        val stopped =
            !completed &&
                sawPlaying &&
                session.connected &&
                session.playback == CastPlaybackStatus.Stopped &&
                prevAfterReset?.playback == CastPlaybackStatus.Playing
        // E.g. duration 3,600,000 ms: 1% is 36,000, capped to 5,000, so positions from 3,595,000
        // count; 200,000 ms gives 2,000. A negative elapsed time fails the range check.
        val markWatched = stopped && duration > 0L && maxPosition >= duration - endTolerance &&
            (nowMs - lastPositionChangeMs) in 0L..10000L
        lastSession = session
        // An advancing Playing position proves that the episode is actually
        // being played; a start or an advance of playback stamps the time.
        if (session.playback == CastPlaybackStatus.Playing) {
            // Needs two consecutive Playing updates with a rising position; one Playing update is
            // not enough.
            if (prevAfterReset != null && prevAfterReset.playback == CastPlaybackStatus.Playing) {
                if (session.positionMs > prevAfterReset.positionMs) {
                    sawPlaying = true
                }
            }
            // A fresh start stamps the time even without a position change; a stalled Playing
            // update does not.
            val advanced = prevAfterReset == null || prevAfterReset.playback != CastPlaybackStatus.Playing || session.positionMs > prevAfterReset.positionMs
            if (advanced) {
                lastPositionChangeMs = nowMs
            }
        }
        // Later Stopped updates of this session return false until a reset clears the flag.
        if (markWatched) completed = true
        return markWatched
    }

    fun reset() {
        lastSession = null
        sawPlaying = false
        completed = false
        // lastPositionChangeMs is not cleared.
    }
}
