/*
 * Plain JUnit test of the playback route rules, run on one Ready stream result. In that result
 * route a is playing and routes b and c are startup alternates. Each PlayUrl uses its code for
 * both of its middle fields, and its URL is built from the code.
 */
package com.obnetor.xfdm.domain.usecase.play

import app.brasanex.PlayUrl
import app.brasanex.PlaybackStartupAlternate
import app.brasanex.StreamResult
import com.obnetor.xfdm.domain.model.play.PlaybackStartupFailureKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** P2 rules: a chosen route plays and the others stay alternates; startup fallback takes the first alternate once. */
class PlaybackRouteRulesTest {
    private fun route(code: String) = PlaybackStartupAlternate(PlayUrl(1, code, code, null, "https://m.test/$code.mp4"), null)
    private val ready = StreamResult.Ready(hlsUrl = null, hlsExpiresAtEpochSeconds = null, urls = listOf(route("a").playUrl),
        dandanEpisodeId = null, dandanSynced = false, startupAlternates = listOf(route("b"), route("c")))

    @Test
    fun switchesRoutesAndFallsBackInOrder() {
        // RemoveQueueItemUseCase is called with the ready state and the URL of the route to switch
        // to, and it returns the new state.
        val switched = RemoveQueueItemUseCase()(ready, route("c").playUrl.url)!!
        assertEquals(listOf("c"), switched.urls.map { it.sourceCode })
        // The route that was playing is put in front of the remaining alternates, so a comes
        // before b.
        assertEquals(listOf("a", "b"), switched.startupAlternates.map { it.playUrl.sourceCode })
        // Switching to the route that is already playing returns null.
        assertNull(RemoveQueueItemUseCase()(ready, route("a").playUrl.url))

        val fallback = ReadyStateFallback()
        // A network failure on the first startup gives a state that plays the first alternate, b.
        val next = fallback.fallbackFor(ready, PlaybackStartupFailureKind.Network, alreadyFallback = false)!!
        assertEquals(listOf("b"), next.urls.map { it.sourceCode })
        // A second fallback from the state that fallback produced returns null, even with
        // alreadyFallback false.
        assertNull(fallback.fallbackFor(next, PlaybackStartupFailureKind.Network, alreadyFallback = false))
        assertNull(fallback.fallbackFor(ready, PlaybackStartupFailureKind.Http, alreadyFallback = true))
        // Failures of kind Other never get a fallback, and with alreadyFallback true none is given
        // either.
        assertNull(fallback.fallbackFor(ready, PlaybackStartupFailureKind.Other, alreadyFallback = false))
        // With an HLS URL set, a Source failure gets no fallback.
        assertNull(fallback.fallbackFor(ready.copy(hlsUrl = "https://m.test/a.m3u8"), PlaybackStartupFailureKind.Source, alreadyFallback = false))
    }
}
