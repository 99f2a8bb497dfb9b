/*
 * Pairs the downloads with the id-keyed metadata map as one value, so both move downstream
 * together; nothing is merged or filtered.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.feature.download.MediaDownloadViewModel.AnimeDownloadMetadata
import com.obnetor.xfdm.feature.download.MediaDownloadViewModel.DownloadsWithOfflineAccess

private fun combineDownloadsWithMetadata(
    downloads: DownloadsWithOfflineAccess,
    metadata: Map<Long, AnimeDownloadMetadata>,
): Pair<DownloadsWithOfflineAccess, Map<Long, AnimeDownloadMetadata>> =
    downloads to metadata
