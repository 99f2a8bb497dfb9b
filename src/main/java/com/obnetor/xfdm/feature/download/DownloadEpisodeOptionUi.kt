/*
 * UI data for one episode option, selectable only while status is null.
 */
package com.obnetor.xfdm.feature.download

data class DownloadEpisodeOptionUi(
    val id: Long,
    val label: String,
    val title: String,
    val estimatedBytes: Long?,
    val status: DownloadEpisodeStatus?,
) {
    val isSelectable: Boolean
        get() = status == null
}
