/*
 * Maps the download's columns flat through @Embedded, alongside a nullable group hash.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.Embedded

data class OfflineDownloadWithGroup(
    @Embedded
    val download: OfflineDownloadEntity,
    val groupHash: String?,
)
