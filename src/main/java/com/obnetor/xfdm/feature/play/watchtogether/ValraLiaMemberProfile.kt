package com.obnetor.xfdm.feature.play.watchtogether

/**
 * Both fields are nullable; ValraLiaMemberRow supplies a fallback name when blank.
 */
data class ValraLiaMemberProfile(
    val displayName: String?,
    val avatarUrl: String?,
)
