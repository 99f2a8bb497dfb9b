/*
 * Carries one artwork asset of a download with its hash, kind and stored path.
 */
package com.obnetor.xfdm.data.local.download

data class OfflineDownloadArtworkProjection(
    val downloadId: String,
    val assetHash: String,
    val kind: String,
    val relativePath: String,
)
