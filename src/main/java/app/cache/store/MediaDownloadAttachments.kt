/*
 * Groups a download's attachment state with its offline artwork references and whether danmaku is
 * available.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState

data class MediaDownloadAttachments(
    val state: MediaDownloadAttachmentState,
    val artwork: List<OfflineArtworkRef>,
    val danmakuAvailable: Boolean,
)
