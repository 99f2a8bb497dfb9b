/*
 * Static provider that builds a DownloadPolicy from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadPolicy;

public abstract class DownloadPolicyModule implements e {
    public static DownloadPolicy provideDownloadPolicy(RemoteCacheStore remoteCacheStore) {
        // The companion's result goes through dagger.internal.d.d and is then cast to
        // DownloadPolicy.
        return (DownloadPolicy) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadPolicy(remoteCacheStore));
    }
}
