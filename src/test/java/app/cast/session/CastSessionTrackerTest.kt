/*
 * Checks that CastSessionTracker.updateSession returns true once, when an episode that played near
 * its end stops. Each session is on one TV with a fixed 600,000 ms length and episode 101 unless
 * changed, and each update carries its own timestamp.
 */
package app.cast.session

import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class CastSessionTrackerTest {
    private val tv = CastDevice("uuid:tv", "Loopback TV")
    private fun s(playback: CastPlaybackStatus, positionMs: Long, episodeId: Long? = 101, connected: Boolean = true) =
        CastSession(connected, tv, episodeId, playback, positionMs, 600_000, discovering = false)

    @Test
    fun completionIsReportedOnceWhenPlaybackStopsAtTheEnd() {
        // A new tracker per scenario, since a tracker carries state from one update to the next.
        val tracker = CastSessionTracker()
        val updates = listOf(
            s(CastPlaybackStatus.Playing, 590_000) to 0L,
            s(CastPlaybackStatus.Playing, 596_000) to 6_000L,
            s(CastPlaybackStatus.Stopped, 0) to 8_000L,
            s(CastPlaybackStatus.Stopped, 0) to 9_000L,
        )
        // Playing at 590,000 then 596,000, then Stopped at 8,000 reports true; the repeated
        // Stopped at 9,000 reports false.
        assertEquals(listOf(false, false, true, false), updates.map { (session, at) -> tracker.updateSession(session, at) })

        // stopped far from the end, after a single playing update, or on another episode: no completion
        val early = CastSessionTracker()
        // Playing only reached 101,000 of 600,000, so the stop is not a completion; timestamps are
        // i * 1,000.
        assertEquals(listOf(false, false, false), listOf(s(CastPlaybackStatus.Playing, 100_000), s(CastPlaybackStatus.Playing, 101_000),
            s(CastPlaybackStatus.Stopped, 0)).mapIndexed { i, it -> early.updateSession(it, i * 1_000L) })
        val switched = CastSessionTracker()
        // 597,000 was reached on episode 101 but the stop names 102, so nothing is reported.
        assertEquals(listOf(false, false, false), listOf(s(CastPlaybackStatus.Playing, 590_000), s(CastPlaybackStatus.Playing, 597_000),
            s(CastPlaybackStatus.Stopped, 0, episodeId = 102)).mapIndexed { i, it -> switched.updateSession(it, i * 1_000L) })
    }
}
