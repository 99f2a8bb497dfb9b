package com.obnetor.xfdm.data.local.download;

import android.content.Context;

import dagger.internal.Factory;

// Provides the offline download database for the given context, rejecting a null result.
public abstract class OfflineDatabaseModule implements Factory {
    /**
     * Delegates to OfflineDownloadModule.INSTANCE and casts the result to OfflineDownloadDatabase.
     */
    public static OfflineDownloadDatabase provideOfflineDownloadDatabase(Context context) {
        return (OfflineDownloadDatabase) dagger.internal.d.d(OfflineDownloadModule.INSTANCE.provideOfflineDownloadDatabase(context));
    }
}
