/*
 * Each method takes a Kotlin Continuation that receives a Long size, so an implementation may
 * complete later and asynchronously.
 */
package com.obnetor.xfdm.feature.download;

import kotlin.coroutines.Continuation;

public interface DownloadSuspendActions {
    Object imageCacheBytes(Continuation<? super Long> continuation);

    Object appDataBytes(Continuation<? super Long> continuation);
}
