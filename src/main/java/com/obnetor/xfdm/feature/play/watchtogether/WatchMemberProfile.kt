package com.obnetor.xfdm.feature.play.watchtogether

/**
 * A chat message from another member echoed over the player; [id] tells one echo from the next.
 */
data class WatchMemberProfile(
    val id: String,
    val memberId: String,
    val text: String,
)
