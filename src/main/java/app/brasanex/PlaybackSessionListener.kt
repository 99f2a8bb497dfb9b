/*
 * Declares twelve callbacks for player signals, covering lifecycle, state, position, spans,
 * stalls, errors and route switching; the nested NoOp object implements every one with an empty
 * body.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlaybackSessionPlayerState

/**
 * Receives player signals from a playback session.
 */
interface PlaybackSessionListener {
    fun onFirstFrame()

    /**
     * Takes the state before the playing flag, the reverse of onStateChanged, so implementers must
     * keep each signature's argument order straight.
     */
    fun onStateReported(state: PlaybackSessionPlayerState, playing: Boolean)

    fun onStateChanged(playing: Boolean, state: PlaybackSessionPlayerState)

    /**
     * durationMs is nullable, so a position can arrive without a known duration.
     */
    fun onPositionChanged(positionMs: Long, durationMs: Long?)

    fun onSpanRecorded(startMs: Long, endMs: Long?)

    fun onStalled(droppedFrames: Int)

    fun onStarted()

    fun onCompleted()

    /**
     * Every argument is nullable, so an error may carry no message, status or cause.
     */
    fun onError(error: String?, httpStatus: Int?, cause: Throwable?)

    fun onRouteSwitched(toIndex: Int, isFallback: Boolean)

    fun onCandidateFailed(index: Int)

    fun onPrepare()

    /**
     * No-op listener.
     */
    object NoOp : PlaybackSessionListener {
        override fun onFirstFrame() {}
        override fun onStateReported(state: PlaybackSessionPlayerState, playing: Boolean) {}
        override fun onStateChanged(playing: Boolean, state: PlaybackSessionPlayerState) {}
        override fun onPositionChanged(positionMs: Long, durationMs: Long?) {}
        override fun onSpanRecorded(startMs: Long, endMs: Long?) {}
        override fun onStalled(droppedFrames: Int) {}
        override fun onStarted() {}
        override fun onCompleted() {}
        override fun onError(error: String?, httpStatus: Int?, cause: Throwable?) {}
        override fun onRouteSwitched(toIndex: Int, isFallback: Boolean) {}
        override fun onCandidateFailed(index: Int) {}
        override fun onPrepare() {}
    }
}
