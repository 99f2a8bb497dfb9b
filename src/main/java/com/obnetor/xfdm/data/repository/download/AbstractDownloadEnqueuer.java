/*
 * Abstract base for DownloadEnqueuer that declares nothing itself, so concrete subclasses still
 * have to implement enqueue.
 */
package com.obnetor.xfdm.data.repository.download;

public abstract class AbstractDownloadEnqueuer implements DownloadEnqueuer {
}
