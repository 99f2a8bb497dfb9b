/*
 * Static provider that builds a DownloadCache from a RemoteCacheStore by delegating to
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import downloadusecase.DownloadCache;

import app.cache.store.RemoteCacheStore;

public abstract class DownloadCacheModule implements e {
    public static DownloadCache provideDownloadCache(RemoteCacheStore remoteCacheStore) {
        // The companion's result goes through dagger.internal.d.d and is then cast, so a result of
        // another type throws ClassCastException.
        return (DownloadCache) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadCache(remoteCacheStore));
    }
}
