/*
 * Storage queries for downloads: capacity totals, per-key entry sizes and lengths, coverage checks
 * and removal.
 */
package com.obnetor.xfdm.core.media.download;

public interface MediaDownloadStorage {
    long getAvailableBytes();

    long getTotalBytes();

    boolean hasCompleteCoverage(String key, long bytes, String tag);

    void remove(String key);

    long getEntryBytes(String key);

    Long findEntryLength(String key, long length);
}
