/*
 * Holds one member's id, flags and join time, with name and avatar read from an optional profile.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import java.time.Instant

data class ValraLiaMemberRow(
    val memberId: String,
    val isSelf: Boolean,
    val isHost: Boolean,
    val joinedAt: Instant,
    val profile: ValraLiaMemberProfile?,
) {
    val avatarUrl: String? get() = profile?.avatarUrl
    /**
     * A missing or blank name becomes 我 for self, else 成员.
     */
    val displayName: String
        get() = profile?.displayName?.takeIf { it.isNotBlank() }
            ?: if (isSelf) "我" else "成员"
}
