/*
 * Adapts the remote status source to ServiceSettingsRepository: each of the four getters forwards
 * its arguments unchanged to the matching remote fetch and runs it through observed. Callers
 * therefore receive a Result instead of an exception, except for cancellation, which still
 * propagates. Failures are normalised to StatusException, and only unexpected ones are sent to the
 * problem reporter.
 */
package com.obnetor.xfdm.data.repository.status

import app.observability.reportFailure
import com.obnetor.xfdm.domain.model.status.StatusError
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.status.ServiceStatusRepository
import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.model.status.StatusException
import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject

class StatusRepositoryImpl @Inject constructor(
    private val remote: ServiceStatusRepository,
    private val problemReporter: ProblemReporter,
) : ServiceSettingsRepository {
    override suspend fun getIncident(service: ServiceId, incidentId: Long) = observed {
        remote.fetchIncident(service, incidentId)
    }

    override suspend fun getStatus(service: ServiceId, forceRefresh: Boolean) = observed {
        remote.fetchStatus(service, forceRefresh)
    }

    override suspend fun getHistory(service: ServiceId, days: Int, forceRefresh: Boolean) = observed {
        remote.fetchHistory(service, days, forceRefresh)
    }

    override suspend fun getServiceUpdates(service: ServiceId, forceRefresh: Boolean) = observed {
        remote.fetchServiceUpdates(service, forceRefresh)
    }

    /**
     * Runs [block] and wraps its outcome in a [Result]: I/O failures and unexpected errors become
     * [StatusException]s, cancellation is rethrown, and unexpected errors are reported.
     */
    private suspend fun <T> observed(block: suspend () -> T): Result<T> {
        // The catch order matters because the Throwable clause comes last and would otherwise
        // absorb cancellation, StatusException and IOException.
        val result = try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; if it became a failed Result, the
            // caller would keep running after being cancelled.
            throw e
        } catch (e: StatusException) {
            // An existing StatusException is passed through without rewrapping, so its error,
            // Network or Unexpected, is preserved for the check below.
            Result.failure(e)
        } catch (e: IOException) {
            // For example, a socket timeout thrown by the remote fetch becomes StatusError.Network
            // and is not reported.
            Result.failure(StatusException(StatusError.Network, e))
        } catch (e: Throwable) {
            Result.failure(StatusException(StatusError.Unexpected(e), e))
        }
        // Only Unexpected errors are reported, whether wrapped here or already thrown as a
        // StatusException by block; Network failures come back without a report.
        val error = (result.exceptionOrNull() as? StatusException)?.error
        if (error is StatusError.Unexpected) {
            // The feature, operation and code are fixed, so a failure from any of the four getters
            // is reported the same way.
            problemReporter.reportFailure(
                ProblemFeature.ServiceStatus,
                ProblemOperation.LoadServiceStatus,
                error.cause,
                ProblemCode.InvalidContract,
            )
        }
        return result
    }
}
