/*
 * Static provider that builds a DownloadQueue from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadQueue;

public abstract class DownloadQueueModule implements e {
    public static DownloadQueue provideDownloadQueue(RemoteCacheStore remoteCacheStore) {
        // This class keeps no instance of its own, so repeated calls each go back to the
        // companion.
        return (DownloadQueue) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadQueue(remoteCacheStore));
    }
}
