/*
 * Static provider that builds a DownloadRetryPolicy from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadRetryPolicy;

public abstract class DownloadRetryPolicyModule implements e {
    public static DownloadRetryPolicy provideDownloadRetryPolicy(RemoteCacheStore remoteCacheStore) {
        // The store is forwarded unchanged, and the companion's result is cast after
        // dagger.internal.d.d.
        return (DownloadRetryPolicy) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadRetryPolicy(remoteCacheStore));
    }
}
