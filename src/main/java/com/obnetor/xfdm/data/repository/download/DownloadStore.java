package com.obnetor.xfdm.data.repository.download;

import java.io.File;

import kotlin.coroutines.Continuation;

public interface DownloadStore {
    Object saveFile(String name, File file, Continuation continuation);

    Object getTask(long taskId, Continuation continuation);

    Object cancelTask(long taskId, Continuation continuation);

    /**
     * The byte count is a long, so sizes above Integer.MAX_VALUE stay representable.
     */
    Object updateProgress(long taskId, long downloadedBytes, Continuation continuation);
}
