/*
 * Static provider that builds a DownloadNotifier from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadNotifier;

public abstract class DownloadNotifierModule implements e {
    public static DownloadNotifier provideDownloadNotifier(RemoteCacheStore remoteCacheStore) {
        // No state is kept here, so repeated calls reach the companion again with whatever store
        // is passed.
        return (DownloadNotifier) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadNotifier(remoteCacheStore));
    }
}
