/*
 * Contract that takes a MediaAcquisitionAuthorization and resumes with a
 * MediaAcquisitionAuthorization.
 */
package com.obnetor.xfdm.data.repository.download;

import kotlin.coroutines.Continuation;

public interface DownloadEnqueuer {
    /**
     * Uses the JVM shape of a Kotlin suspend function, so the typed result arrives through the
     * Continuation rather than the Object return.
     */
    Object enqueue(MediaAcquisitionAuthorization mediaAcquisitionAuthorization, boolean immediate, Continuation<? super MediaAcquisitionAuthorization> continuation);
}
