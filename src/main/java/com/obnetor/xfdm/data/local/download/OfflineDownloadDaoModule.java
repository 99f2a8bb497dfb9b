package com.obnetor.xfdm.data.local.download;

import dagger.internal.Factory;

// Provides the DAO from the offline download database, rejecting a null result.
public abstract class OfflineDownloadDaoModule implements Factory {
    /**
     * Delegates to OfflineDownloadModule.INSTANCE, and the result is cast to OfflineDownloadDao.
     */
    public static OfflineDownloadDao provideOfflineDownloadDao(OfflineDownloadDatabase offlineDownloadDatabase) {
        return (OfflineDownloadDao) dagger.internal.d.d(OfflineDownloadModule.INSTANCE.provideOfflineDownloadDao(offlineDownloadDatabase));
    }
}
