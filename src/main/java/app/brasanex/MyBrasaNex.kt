/*
 * Describes one BrasaNex occurrence: its receipt state, an optional linked issue with status and
 * reason, the episode and optional anime, nullable timestamps, a follow-up flag and an optional
 * incident.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.BrasaNexIssueStatus
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import com.obnetor.xfdm.domain.model.play.BrasaNexReceiptState
import java.time.Instant

data class MyBrasaNex(
    val occurrenceId: String,
    val issueId: String?,
    val receiptState: BrasaNexReceiptState,
    val issueStatus: BrasaNexIssueStatus?,
    val reason: BrasaNexReason?,
    val episodeId: Long,
    val animeId: Long?,
    val occurredAt: Instant?,
    val receivedAt: Instant?,
    val canFollowUp: Boolean,
    val incident: BrasaNexIncident?
)
