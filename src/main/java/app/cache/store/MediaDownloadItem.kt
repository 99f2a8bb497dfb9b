/*
 * Bundles one download's plan, transfer state, integrity record and attachments into a single
 * value.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadIntegrity

data class MediaDownloadItem(
    val plan: MediaDownloadPlan,
    val state: MediaDownloadState,
    val integrity: MediaDownloadIntegrity,
    val attachments: MediaDownloadAttachments,
)
