/*
 * Holds invite details: episode and anime ids, transport, member count and limit, expiry, caller
 * membership, an optional host, and avatar URLs, any of which may be null.
 */
package app.valralia

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import java.time.Instant

data class WatchInvitePreview(
    val animeId: Long,
    val episodeId: Long,
    val transport: ValraLiaTransport,
    val memberCount: Int,
    val maxMembers: Int,
    val inviteExpiresAt: Instant,
    val selfIsMember: Boolean,
    val host: ValraLiaMemberPublicProfile?,
    val memberAvatarUrls: List<String?>
)
