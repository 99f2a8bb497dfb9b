package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadVerifier;

public abstract class DownloadVerifierModule implements e {
    /**
     * Keeps no state or cache; each call delegates with the supplied RemoteCacheStore.
     */
    public static DownloadVerifier provideDownloadVerifier(RemoteCacheStore remoteCacheStore) {
        return (DownloadVerifier) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadVerifier(remoteCacheStore));
    }
}
