/*
 * Once registered with the process lifecycle, each process start launches a job on the injected
 * scope that first calls reconcile on a freshly obtained DownloadCache, using the reconcile
 * dispatcher. If that job is still active and the owner is still at least STARTED, it then calls
 * resume on a DownloadPolicy. A stop cancels and drops the job, and a new start cancels any
 * earlier job before launching, so at most one job is held at a time. Cancellation is rethrown,
 * and other exceptions that are not classified as benign are reported as a degraded download
 * warning.
 */
package com.obnetor.appupdate

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.domain.usecase.download.DownloadCache
import com.obnetor.xfdm.domain.usecase.download.DownloadPolicy
import app.network.ExceptionClassifier
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

@Singleton
class MediaDownloadRecoveryLifecycle(
    private val scope: CoroutineScope,
    private val reconcileMediaDownloads: Provider<DownloadCache>,
    private val resumePendingMediaDownloads: Provider<DownloadPolicy>,
    private val problemReporter: ProblemReporter,
    private val reconcileDispatcher: CoroutineDispatcher,
) : DefaultLifecycleObserver {

    /**
     * The injectable constructor pins the dispatcher to Dispatchers.IO, while the primary
     * constructor lets a caller pass another dispatcher.
     */
    @Inject
    constructor(
        scope: CoroutineScope,
        reconcileMediaDownloads: Provider<DownloadCache>,
        resumePendingMediaDownloads: Provider<DownloadPolicy>,
        problemReporter: ProblemReporter,
    ) : this(
        scope = scope,
        reconcileMediaDownloads = reconcileMediaDownloads,
        resumePendingMediaDownloads = resumePendingMediaDownloads,
        problemReporter = problemReporter,
        reconcileDispatcher = Dispatchers.IO,
    )

    /**
     * Holds the job from the latest onStart, or null after onStop, so either callback can cancel
     * work that is still running.
     */
    private var job: Job? = null
    private val started = AtomicBoolean(false)

    fun registerLifecycleObserver() {
        // compareAndSet lets only the first call add the observer, so repeated calls never
        // register it twice.
        if (started.compareAndSet(false, true)) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        job?.cancel()
        job = scope.launch {
            try {
                withContext(reconcileDispatcher) {
                    reconcileMediaDownloads.get().reconcile()
                }
                // If onStop cancelled the job while reconcile was running, this throws
                // CancellationException and resume is skipped.
                ensureActive()
                // This re-checks the state after reconcile, so resume is not called once the
                // process has dropped below STARTED.
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    resumePendingMediaDownloads.get().resume()
                }
            } catch (cancellation: CancellationException) {
                // Rethrowing keeps cancellation from reaching the generic handler below and being
                // reported as a problem.
                throw cancellation
            } catch (error: Exception) {
                // Errors that the classifier calls benign are dropped without a report.
                if (!ExceptionClassifier.isBenign(error)) {
                    problemReporter.report(
                        problem = AppProblem(
                            feature = ProblemFeature.Download,
                            operation = ProblemOperation.ReconcileDownload,
                            code = ProblemCode.StateInconsistent,
                            severity = ProblemSeverity.Warning,
                            recovery = ProblemRecovery.Degraded,
                        ),
                        cause = error,
                    )
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        job?.cancel()
        job = null
    }
}
