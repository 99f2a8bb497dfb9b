/*
 * Starts a loop in the given scope that waits pollIntervalMillis, then calls refresh if
 * hasActiveDownloads is true, and repeats until the scope is cancelled.
 */
package com.obnetor.xfdm.core.media.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class MediaDownloadProgressPoller(
    scope: CoroutineScope,
    private val pollIntervalMillis: Long = 500L,
    private val hasActiveDownloads: () -> Boolean,
    private val refresh: suspend () -> Unit,
) {
    init {
        // A zero or negative interval throws at construction.
        require(pollIntervalMillis > 0L)
        scope.launch {
            while (isActive) {
                delay(pollIntervalMillis)
                if (hasActiveDownloads()) {
                    refresh()
                }
            }
        }
    }
}
