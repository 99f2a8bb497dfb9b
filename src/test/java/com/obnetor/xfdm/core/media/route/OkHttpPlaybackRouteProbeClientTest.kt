/*
 * Probes two targets on a local ServerSocket that never answers, through a client whose
 * interceptor sleeps 1000 ms, with a 300 ms timeout, and expects one Partial sample per target in
 * candidate order.
 */
package com.obnetor.xfdm.core.media.route

import com.obnetor.xfdm.domain.model.play.PlaybackProbeOutcome
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test

class OkHttpPlaybackRouteProbeClientTest {
    /** Routes slower than the race's timeout: the timeout ends it, and each target still gets its sample (the start goes on). */
    @Test
    fun aRaceThatTimesOutStillReportsEachTarget() {
        // Port 0 takes a free port; use closes the socket after the checks.
        ServerSocket(0).use { silent ->
            val url = "http://127.0.0.1:${silent.localPort}/video.mp4"
            val samples = runBlocking {
                val slow = OkHttpClient.Builder().addInterceptor { Thread.sleep(1_000); it.proceed(it.request()) }.build()
                OkHttpPlaybackRouteProbeClient(slow, timeoutMillis = 300).sample(
                    listOf(PlaybackRouteProbeTarget(0, url, null), PlaybackRouteProbeTarget(1, "$url?route=backup", null)),
                )
            }
            // The second target differs only by its query, so each candidate gets its own sample.
            assertEquals(listOf(0, 1), samples.map { it.candidateIndex })
            assertEquals(listOf(PlaybackProbeOutcome.Partial, PlaybackProbeOutcome.Partial), samples.map { it.outcome })
        }
    }
}
