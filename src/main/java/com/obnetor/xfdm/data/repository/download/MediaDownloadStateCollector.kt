/*
 * Prunes two repository maps each time a list of download states is emitted. An entry in jobsByKey
 * goes once its state is Completed or reports a positive network speed. An entry in inFlightJobs
 * goes once the download completes or advances 64 KiB past the byte count stored for it.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class MediaDownloadStateCollector(
    private val repository: MediaDownloadRepositoryImpl
) : FlowCollector<List<MediaDownloadRuntimeState>> {
    override suspend fun emit(value: List<MediaDownloadRuntimeState>) {
        pruneStates(value)
    }

    private suspend fun pruneStates(states: List<MediaDownloadRuntimeState>) {
        // When both maps are empty there is nothing to prune, so the loop over states is skipped.
        if (repository.inFlightJobs.isEmpty() && repository.jobsByKey.isEmpty()) {
            return
        }

        states.forEach { state ->
            when (state.state) {
                MediaDownloadRuntimeState.State.Completed -> repository.jobsByKey.remove(state.id)
                else -> {
                    // A null speed counts as zero, so a stalled or speedless state keeps its
                    // jobsByKey entry.
                    if ((state.networkBytesPerSecond ?: 0L) > 0L) {
                        repository.jobsByKey.remove(state.id)
                    }
                }
            }
            // States with no inFlightJobs entry skip only the byte check and move on to the next
            // state.
            val lastBytes = repository.inFlightJobs[state.id] ?: return@forEach
            // Drop the entry once the download completed or advanced by at least 64 KiB.
            if (state.state == MediaDownloadRuntimeState.State.Completed ||
                state.bytesDownloaded >= lastBytes + 65536L
            ) {
                // The two-argument remove drops the entry only while it still maps to lastBytes.
                // For example, lastBytes 100000 is removed at 165536 bytes but kept at 165535.
                repository.inFlightJobs.remove(state.id, lastBytes)
            }
        }
    }
}
