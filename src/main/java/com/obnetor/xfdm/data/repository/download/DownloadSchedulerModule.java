/*
 * Static provider that builds a DownloadScheduler from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import downloadusecase.DownloadScheduler;

import app.cache.store.RemoteCacheStore;

public abstract class DownloadSchedulerModule implements e {
    public static DownloadScheduler provideDownloadScheduler(RemoteCacheStore remoteCacheStore) {
        // Each call delegates anew, because this class has no field to hold a scheduler between
        // calls.
        return (DownloadScheduler) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadScheduler(remoteCacheStore));
    }
}
