package com.obnetor.xfdm.core.media.qoe

import android.content.Context
import android.os.SystemClock
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.domain.model.play.PlaybackSessionNetworkType
import com.obnetor.xfdm.domain.usecase.play.PlaybackSessionTracker

/**
 * 组合根：装配回放质量会话追踪器。
 */
object PlaybackQoeModule {
    @JvmStatic
    fun currentNetworkType(context: Context): PlaybackSessionNetworkType =
        PlaybackNetworkTypeResolver.resolveNetworkType(context)

    /**
     * Network type is resolved on every provider call rather than captured once; elapsedRealtime
     * gives a clock that wall-clock changes don't move.
     */
    fun providePlaybackSessionTracker(
        context: Context,
        problemReporter: ProblemReporter,
    ) = PlaybackSessionTracker(
        reportSink = PlaybackProblemForwarder(problemReporter),
        elapsedRealtimeMillis = SystemClock::elapsedRealtime,
        networkTypeProvider = { currentNetworkType(context) },
        playerTag = "exoplayer-1.10.1",
    )
}
