/*
 * Holds an anime's id, title and optional cover URL and episode text.
 */
package com.obnetor.xfdm.feature.notification

data class NotificationAnimeDetail(
    val id: Long,
    val title: String,
    val coverUrl: String?,
    val episodeText: String?
)
