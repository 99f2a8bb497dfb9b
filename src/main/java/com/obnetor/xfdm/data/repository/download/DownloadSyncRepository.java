package com.obnetor.xfdm.data.repository.download;

import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState;

import kotlin.coroutines.Continuation;

public interface DownloadSyncRepository {
    // Entry point for calling sync with Kotlin default arguments; bit 2 of the mask selects the default for force.
    static Object syncWithDefaults(DownloadSyncRepository repository, String id, boolean force, Continuation continuation, int mask, Object marker) {
        // A non-null marker marks a super call, which this helper cannot resolve, so it fails
        // fast.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sync");
        }
        // Other mask bits are ignored; with bit 2 clear, the caller's force value is passed
        // through unchanged.
        return repository.sync(id, (mask & 2) != 0 ? false : force, continuation);
    }

    Object syncAll(Continuation continuation);

    Object delete(String id, Continuation continuation);

    Object sync(String id, boolean force, Continuation<? super MediaDownloadAttachmentState> continuation);
}
