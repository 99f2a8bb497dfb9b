/*
 * Static provider that hands a RemoteCacheStore to DownloadTaskFactory.Companion.delete and
 * returns the result as a DeleteDownloadUseCase.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DeleteDownloadUseCase;

public abstract class DownloadDatabaseModule_Companion_ProvideDownloadDatabaseFactory implements e {
    public static DeleteDownloadUseCase delete(RemoteCacheStore remoteCacheStore) {
        // Beyond the delegation, the only work here is the dagger.internal.d.d call and the cast
        // to DeleteDownloadUseCase.
        return (DeleteDownloadUseCase) dagger.internal.d.d(DownloadTaskFactory.Companion.delete(remoteCacheStore));
    }
}
