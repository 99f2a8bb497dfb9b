/*
 * Static provider that builds a DownloadNetworkClient from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import downloadusecase.DownloadNetworkClient;

import app.cache.store.RemoteCacheStore;

public abstract class DownloadNetworkModule implements e {
    public static DownloadNetworkClient provideDownloadNetworkClient(RemoteCacheStore remoteCacheStore) {
        // The RemoteCacheStore is forwarded unchanged, and nothing is added beyond the
        // dagger.internal.d.d call and the cast.
        return (DownloadNetworkClient) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadNetworkClient(remoteCacheStore));
    }
}
