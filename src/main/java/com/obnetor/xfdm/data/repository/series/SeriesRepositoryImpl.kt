/*
 * Loads one series from the remote source and folds every outcome into a SeriesResult instead of
 * throwing: found, missing, or failed with the failure sent to the problem reporter.
 */
package com.obnetor.xfdm.data.repository.series

import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import app.observability.reportFailure
import com.obnetor.xfdm.data.supabase.series.SeriesRemoteSource
import com.obnetor.xfdm.domain.repository.SeriesResult
import com.obnetor.xfdm.domain.repository.ViewRecordRepository
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException

class SeriesRepositoryImpl @Inject constructor(
    private val remote: SeriesRemoteSource,
    private val problemReporter: ProblemReporter,
) : ViewRecordRepository {
    override suspend fun getSeriesDetail(seriesId: Long): SeriesResult {
        return try {
            // A null from the remote fetch means no such series and becomes NotFound with the
            // requested id, e.g. 42 yields NotFound(42).
            remote.fetchSeries(seriesId)?.let(SeriesResult::Content)
                ?: SeriesResult.NotFound(seriesId)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown before the catch-all so a cancelled coroutine stays
            // cancelled rather than being reported and returned as an Error.
            throw exception
        } catch (exception: Throwable) {
            // Any other Throwable from the fetch is reported, then returned as an Error carrying a
            // user-facing message and the original cause.
            problemReporter.reportFailure(
                ProblemFeature.Series,
                ProblemOperation.LoadSeries,
                exception,
            )
            SeriesResult.Error("合集详情加载失败，请稍后重试", exception)
        }
    }

    companion object
}
