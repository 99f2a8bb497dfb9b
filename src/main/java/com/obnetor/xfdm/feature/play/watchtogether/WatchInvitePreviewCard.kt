/*
 * Holds what an invite preview shows: host, anime, episode, transport, member counts and avatars,
 * expiry, and whether self already belongs.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import java.time.Instant

data class WatchInvitePreviewCard(
    val hostName: String?,
    val hostAvatarUrl: String?,
    val animeTitle: String?,
    val coverUrl: String?,
    val episodeLabel: String?,
    val transport: ValraLiaTransport,
    val memberCount: Int,
    val maxMembers: Int,
    val inviteExpiresAt: Instant,
    val selfIsMember: Boolean,
    val memberAvatarUrls: List<String?>,
)
