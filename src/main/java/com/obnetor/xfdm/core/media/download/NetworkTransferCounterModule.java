/*
 * Supplies the NetworkTransferCounter from MediaDownloadModule.INSTANCE.createTransferCounter,
 * which DownloadManagerModule and DownloadScheduleModule both take.
 */
package com.obnetor.xfdm.core.media.download;

import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class NetworkTransferCounterModule implements Factory {
    public static NetworkTransferCounter provideNetworkTransferCounter() {
        return (NetworkTransferCounter) Preconditions.d(MediaDownloadModule.INSTANCE.createTransferCounter());
    }
}
