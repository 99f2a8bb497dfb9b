/*
 * Holds the display fields for a feedback notice, with optional parts nullable.
 */
package com.obnetor.xfdm.feature.notification

data class BrasaNexNoticeSummary(
    val statusLabel: String,
    val emphasized: Boolean,
    val reasonLabel: String?,
    val animeTitle: String?,
    val episodeText: String?
)
