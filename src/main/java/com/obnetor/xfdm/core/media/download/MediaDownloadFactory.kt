package com.obnetor.xfdm.core.media.download

import android.content.Context
import com.obnetor.xfdm.core.media.cache.MediaCacheSession

object MediaDownloadFactory {
    fun createDefaultPlanner(): DownloadWindowPlanner = DownloadWindowPlanner()

    /**
     * Each call builds a new DiskMediaCache over the given session.
     */
    fun createStorage(context: Context, owner: MediaCacheSession): MediaDownloadStorage {
        return DiskMediaCache(context, owner)
    }
}
