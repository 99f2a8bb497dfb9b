/*
 * Holds display fields for feedback details; only the episode text is optional.
 */
package com.obnetor.xfdm.feature.notification

data class FeedbackDetail(
    val statusLabel: String,
    val emphasized: Boolean,
    val reasonLabel: String,
    val animeTitle: String,
    val episodeText: String?
)
