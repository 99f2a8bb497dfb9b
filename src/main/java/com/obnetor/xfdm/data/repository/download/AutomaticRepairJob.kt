/*
 * Runs one delayed automatic repair for a download id inside a coroutine registered in
 * impl.jobsByKey. It waits, asks the reauthorization limiter for a slot, then calls impl.repair. A
 * limiter wait or a transient rejection hands the id back to impl for a later attempt. Every exit
 * path clears this job's own map entry.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemOperation
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import app.cache.store.DownloadRequestResult

internal class AutomaticRepairJob(private val delayMillis: Long, private val impl: MediaDownloadRepositoryImpl, private val id: String) {
    suspend fun run() {
        val currentJob = coroutineContext[Job]
        val repairJobs = impl.jobsByKey
        try {
            if (delayMillis > 0L) delay(delayMillis)
            // A non-null result is a wait in seconds; for example, 3 reschedules the repair after
            // 3_000 ms.
            val delayMilliseconds = impl.downloadReauthorizationLimiter.tryAcquire()
            if (delayMilliseconds != null) {
                repairJobs.remove(id, currentJob)
                impl.scheduleAutomaticRepair(id, delayMilliseconds * 1_000L)
                return
            }
            val result = impl.repair(id)
            // Only transient rejection reasons are retried; any other result ends the job.
            if (result is DownloadRequestResult.Rejected && result.reason in DownloadFailureMapper.TRANSIENT_FAILURES) {
                repairJobs.remove(id, currentJob)
                impl.retryAutomaticRepairLater(id, result.retryAfterSeconds?.toLong())
            }
        } catch (cancellable: CancellationException) { throw cancellable }
          catch (unexpected: Exception) {
            impl.reportProblem(ProblemOperation.RepairDownload, ProblemCode.UnexpectedException, unexpected)
        } finally {
            // Only drops the entry while it still belongs to this job.
            repairJobs.remove(id, currentJob)
        }
    }
}
