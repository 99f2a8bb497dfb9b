/*
 * Exposes the singleton DownloadManager through a Hilt entry-point lookup, for classes that do not
 * receive constructor injection.
 */
package com.obnetor.xfdm.core.media.download

import androidx.media3.exoplayer.offline.DownloadManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface MediaDownloadEntryPoint {
    fun getDownloadManager(): DownloadManager
}
