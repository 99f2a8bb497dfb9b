/*
 * Static provider that builds a DownloadSettingsStore from a RemoteCacheStore through
 * DownloadTaskFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import app.cache.store.RemoteCacheStore;

import downloadusecase.DownloadSettingsStore;

public abstract class DownloadSettingsModule implements e {
    public static DownloadSettingsStore provideDownloadSettingsStore(RemoteCacheStore remoteCacheStore) {
        // The cast to DownloadSettingsStore follows dagger.internal.d.d, and a mismatched result
        // type fails with ClassCastException.
        return (DownloadSettingsStore) dagger.internal.d.d(DownloadTaskFactory.Companion.provideDownloadSettingsStore(remoteCacheStore));
    }
}
