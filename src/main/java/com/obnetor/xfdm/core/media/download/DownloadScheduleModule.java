/*
 * Supplies a MediaDownloadRuntime, despite the method name provideDownloadSchedule, by forwarding
 * seven dependencies in order to MediaDownloadModule.INSTANCE.createDownloadRuntime.
 */
package com.obnetor.xfdm.core.media.download;

import android.content.Context;

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository;
import com.obnetor.xfdm.core.media.cache.MediaCacheSession;
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import provider.DownloadManagerProvider;

public abstract class DownloadScheduleModule implements Factory {
    /**
     * Takes a DownloadManagerProvider rather than a DownloadManager and passes it on unchanged;
     * the Mp4DownloadContractRegistry and NetworkTransferCounter types it needs are the same ones
     * DownloadManagerModule takes.
     */
    public static MediaDownloadRuntime provideDownloadSchedule(Context context, MediaCacheSession mediaCacheSession, DownloadManagerProvider downloadManagerProvider, Mp4DownloadContractRegistry mp4DownloadContractRegistry, MediaDownloadStatusNotifier mediaDownloadStatusNotifier, UserPreferencesRepository userPreferencesRepository, NetworkTransferCounter networkTransferCounter) {
        return (MediaDownloadRuntime) Preconditions.d(MediaDownloadModule.INSTANCE.createDownloadRuntime(context, mediaCacheSession, downloadManagerProvider, mp4DownloadContractRegistry, mediaDownloadStatusNotifier, userPreferencesRepository, networkTransferCounter));
    }
}
