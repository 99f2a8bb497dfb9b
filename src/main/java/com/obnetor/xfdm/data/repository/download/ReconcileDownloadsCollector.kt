/*
 * Reconciles each emitted list of download runtime states with the stored offline download rows.
 * Every entry first goes to the repository's transfer-failure tracking. Each Completed entry is
 * then checked for full cache coverage while two locks are held: its episode's mutex, then the
 * repository-wide download mutex. The coverage result sets the stored integrity state and the
 * cache group's protection, and decides whether the item is purged. All shared state lives in the
 * repository.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.cache.MediaCacheProtectionState
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal class ReconcileDownloadsCollector(
    private val repository: MediaDownloadRepositoryImpl,
) : FlowCollector<List<MediaDownloadRuntimeState>> {
    override suspend fun emit(value: List<MediaDownloadRuntimeState>) {
        // Failure tracking runs for every entry, whatever its state, before any completion
        // handling starts.
        value.forEach { runtime ->
            repository.trackTransferFailure(runtime)
        }

        value
            .filter { it.state == MediaDownloadRuntimeState.State.Completed }
            .forEach { runtime ->
                try {
                    // This first read takes no lock and only finds the episode id for the
                    // per-episode mutex; a missing row skips this runtime.
                    val candidate = repository.offlineDownloadDao.findDownload(runtime.id) ?: return@forEach
                    // Runtimes with the same episode id share one mutex, so their reconciliations
                    // run one after another.
                    val mutex = repository.operationsByKey.getOrPut(candidate.download.episodeId) { Mutex() }
                    mutex.withLock {
                        // Locks are taken episode first, then the download mutex; this order must
                        // match wherever both are held together.
                        repository.downloadMutex.withLock {
                            // Read the row again now that both locks are held.
                            val itemWithGroup = repository.offlineDownloadDao.findDownload(runtime.id) ?: return@withLock
                            // A row without a group hash gets no status update, protection change
                            // or purge.
                            val groupHash = itemWithGroup.groupHash ?: return@withLock
                            val pageKey = repository.downloadEngine.getLocalPlaybackSource(runtime.id)
                            val needsCompletionRepair = !repository.cacheFileSizer.hasCompleteCoverage(
                                groupHash,
                                itemWithGroup.download.expectedBytes,
                                pageKey,
                            )
                            if (needsCompletionRepair) {
                                val problemInfo = repository.buildProblemContext(
                                    downloadId = runtime.id,
                                    groupHash = groupHash,
                                    cacheKey = pageKey,
                                    sizeBytes = itemWithGroup.download.expectedBytes,
                                    cacheState = itemWithGroup.download.integrityState,
                                    state = "completed",
                                )
                                // Missing coverage on a row already stored as "complete" is
                                // reported as a problem. Any other stored state, such as
                                // "repair_required", only adds a breadcrumb.
                                if (itemWithGroup.download.integrityState == "complete") {
                                    repository.reportProblem(
                                        operation = ProblemOperation.ReconcileDownload,
                                        code = ProblemCode.CacheCoverageMissing,
                                        context = problemInfo,
                                    )
                                } else {
                                    repository.problemReporter.addBreadcrumb(
                                        ProblemBreadcrumb(
                                            feature = ProblemFeature.Download,
                                            operation = ProblemOperation.ReconcileDownload,
                                            state = "repair_pending",
                                            context = problemInfo,
                                        )
                                    )
                                }
                            }
                            // The status is written with the current time in both outcomes, so a
                            // covered download that was marked "repair_required" becomes
                            // "complete" again.
                            val integrityState = if (needsCompletionRepair) "repair_required" else "complete"
                            repository.offlineDownloadDao.updateStatus(
                                runtime.id,
                                integrityState,
                                System.currentTimeMillis(),
                            )
                            // Downloading keeps a group that still needs repair out of the
                            // Protected state.
                            repository.cacheGroups.setProtectionState(
                                groupHash,
                                if (needsCompletionRepair) MediaCacheProtectionState.Downloading else MediaCacheProtectionState.Protected,
                            )
                            repository.cacheGroups.flush()
                            // Purging happens only after the status and protection updates above
                            // have been written and flushed.
                            if (!needsCompletionRepair) {
                                repository.purgeItem(runtime.id)
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it stops the collection instead of being
                    // reported as StateInconsistent.
                    throw error
                } catch (error: Exception) {
                    // Any other failure is reported for this runtime only, and the loop goes on to
                    // the next completed entry.
                    repository.reportProblem(
                        operation = ProblemOperation.ReconcileDownload,
                        code = ProblemCode.StateInconsistent,
                        throwable = error,
                    )
                }
            }
    }
}
