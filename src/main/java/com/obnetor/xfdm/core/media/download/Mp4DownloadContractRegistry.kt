/*
 * Thread-safe map from each cache key to the expected byte size and first-seen validator of that
 * MP4 download.
 */
package com.obnetor.xfdm.core.media.download

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class Mp4DownloadContractRegistry @Inject constructor() {
    private val entries = ConcurrentHashMap<String, Mp4DownloadContract>()

    fun registerContentLength(cacheKey: String, contentLength: Long) {
        require(cacheKey.isNotBlank() && contentLength > 0L)
        // Atomic per key: registering the same length again keeps the entry, while a different
        // length throws and leaves the entry unchanged.
        entries.compute(cacheKey) { _, current ->
            if (current == null) {
                Mp4DownloadContract(expectedBytes = contentLength)
            } else {
                require(current.expectedBytes == contentLength) {
                    "Content length changed for an existing cache key"
                }
                current
            }
        }
    }

    fun setValidator(cacheKey: String, value: String) {
        // Ignored for unregistered keys; once set, the validator is never replaced.
        entries.computeIfPresent(cacheKey) { _, current ->
            current.copy(ifRange = current.ifRange ?: value)
        }
    }

    fun getEntry(cacheKey: String): Mp4DownloadContract? = entries[cacheKey]
}
