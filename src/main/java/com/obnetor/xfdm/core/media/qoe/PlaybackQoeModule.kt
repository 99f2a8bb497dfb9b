/*
 * Hilt module that builds the single app-wide PlaybackSessionTracker. It wires the tracker to a
 * PlaybackProblemForwarder over the injected ProblemReporter, a monotonic clock and a network-type
 * lambda.
 */
package com.obnetor.xfdm.core.media.qoe

import android.content.Context
import android.os.SystemClock
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.domain.model.play.PlaybackSessionNetworkType
import com.obnetor.xfdm.domain.usecase.play.PlaybackSessionTracker
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 组合根：装配回放质量会话追踪器。
 */
@Module
@InstallIn(SingletonComponent::class)
object PlaybackQoeModule {
    @JvmStatic
    fun currentNetworkType(context: Context): PlaybackSessionNetworkType =
        PlaybackNetworkTypeResolver.resolveNetworkType(context)

    @Provides
    @Singleton
    fun providePlaybackSessionTracker(
        @ApplicationContext context: Context,
        problemReporter: ProblemReporter,
    ) = PlaybackSessionTracker(
        sink = PlaybackProblemForwarder(problemReporter),
        monotonicMs = SystemClock::elapsedRealtime,
        networkType = { currentNetworkType(context) },
        player = "exoplayer-1.10.1",
    )
}
