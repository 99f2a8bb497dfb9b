/*
 * Supplies the media3 DownloadManager by forwarding seven dependencies, unchanged and in the same
 * order, to MediaDownloadModule.INSTANCE.createDownloadManager and returning its result after
 * Preconditions.d.
 */
package com.obnetor.xfdm.core.media.download;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.obnetor.xfdm.core.media.cache.MediaCacheSession;
import com.obnetor.xfdm.core.media.cache.StrictMedia3CacheKeyFactory;
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DownloadManagerModule implements Factory {
    /**
     * All arguments are passed by position, so adding, removing or reordering a parameter here
     * needs the same change in createDownloadManager, and two arguments of one type could be
     * swapped without a compile error.
     */
    public static DownloadManager provideDownloadManager(Context context, StandaloneDatabaseProvider databaseProvider, MediaCacheSession mediaCacheSession, DataSource.Factory factory, StrictMedia3CacheKeyFactory cacheKeyFactory, Mp4DownloadContractRegistry mp4DownloadContractRegistry, NetworkTransferCounter networkTransferCounter) {
        return (DownloadManager) Preconditions.d(MediaDownloadModule.INSTANCE.createDownloadManager(context, databaseProvider, mediaCacheSession, factory, cacheKeyFactory, mp4DownloadContractRegistry, networkTransferCounter));
    }
}
