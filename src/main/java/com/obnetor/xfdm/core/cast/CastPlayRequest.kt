/*
 * Bundles what is needed to start one item on a chosen device at a given position.
 */
package com.obnetor.xfdm.core.cast

data class CastPlayRequest(
    val deviceId: String,
    val uri: String,
    val title: String,
    val episodeLabel: String,
    val artworkUrl: String?,
    val mimeType: String,
    val startPositionMs: Long,
)
