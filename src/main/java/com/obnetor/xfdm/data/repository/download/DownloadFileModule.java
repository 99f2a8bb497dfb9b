/*
 * Static provider that builds a DownloadFileStore from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import downloadusecase.DownloadFileStore;

import app.cache.store.RemoteCacheStore;

public abstract class DownloadFileModule implements e {
    public static DownloadFileStore provideDownloadFileStore(RemoteCacheStore remoteCacheStore) {
        // Each call delegates anew, because this class holds no field to keep a returned
        // DownloadFileStore between calls.
        return (DownloadFileStore) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadFileStore(remoteCacheStore));
    }
}
