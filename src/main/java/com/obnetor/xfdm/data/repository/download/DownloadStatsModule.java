/*
 * Static provider that builds a DownloadStatsStore from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadStatsStore;

public abstract class DownloadStatsModule implements e {
    public static DownloadStatsStore provideDownloadStatsStore(RemoteCacheStore remoteCacheStore) {
        // The RemoteCacheStore is forwarded unchanged, and the result is cast after
        // dagger.internal.d.d.
        return (DownloadStatsStore) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadStatsStore(remoteCacheStore));
    }
}
