package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DanmakuRepository;

public abstract class DownloadTaskDaoModule implements e {
    /**
     * Uses the same store as the other download providers, and nothing is cached between calls.
     */
    public static DanmakuRepository provideDanmakuRepository(RemoteCacheStore remoteCacheStore) {
        return (DanmakuRepository) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDanmakuRepository(remoteCacheStore));
    }
}
