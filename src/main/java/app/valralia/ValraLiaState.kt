/*
 * Represents a room as either an open session or a terminal one, both exposing roomId and
 * revision, so a when over ValraLiaState needs only these two cases.
 */
package app.valralia

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalReason
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalStatus
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import java.time.Instant

sealed interface ValraLiaState {
    val roomId: String
    val revision: Long

    /**
     * Carries the playback anchor, rate, epochs, host, expiry and the full member list.
     */
    data class ValraLiaOpen(
        override val roomId: String,
        override val revision: Long,
        val episodeId: Long,
        val animeId: Long,
        val contentIdentity: String,
        val timelineRevision: String,
        val durationMs: Long?,
        val transport: ValraLiaTransport,
        val anchorPositionMs: Long,
        val anchorServerAt: Instant,
        val playbackRate: ValraLiaPlaybackRate,
        val mediaEpoch: Long,
        val controlEpoch: Long,
        val hostMemberId: String,
        val hardExpiresAt: Instant,
        val members: List<ValraLiaMember>,
    ) : ValraLiaState {
        /**
         * Computed on each read: a durationMs of null gives false, while 0 gives true.
         */
        val hasDuration: Boolean
            get() = durationMs != null
    }

    /**
     * Keeps only status, time and reason, with no playback or member data.
     */
    data class ValraLiaTerminal(
        override val roomId: String,
        override val revision: Long,
        val status: ValraLiaTerminalStatus,
        val terminalAt: Instant,
        val reason: ValraLiaTerminalReason,
    ) : ValraLiaState
}
