/*
 * Static provider that builds a LocalDownloadSource from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.LocalDownloadSource;

public abstract class DownloadLocalSourceModule implements e {
    public static LocalDownloadSource provideLocalDownloadSource(RemoteCacheStore remoteCacheStore) {
        // The cast runs after dagger.internal.d.d, and a result that is not a LocalDownloadSource
        // fails with ClassCastException.
        return (LocalDownloadSource) dagger.internal.d.d(DownloadTaskFactory.Companion.provideLocalDownloadSource(remoteCacheStore));
    }
}
