/*
 * Static provider that builds a RemoteDownloadSource from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.RemoteDownloadSource;

public abstract class DownloadRemoteSourceModule implements e {
    public static RemoteDownloadSource provideRemoteDownloadSource(RemoteCacheStore remoteCacheStore) {
        // The cast to RemoteDownloadSource follows dagger.internal.d.d, and a result of another
        // type throws ClassCastException.
        return (RemoteDownloadSource) dagger.internal.d.d(DownloadTaskFactory.Companion.provideRemoteDownloadSource(remoteCacheStore));
    }
}
