/*
 * Supplies the schedule feed from a versioned snapshot store and turns each snapshot outcome into
 * a FeedResult. observeSchedule emits any cached snapshot before running a refresh.
 * refreshSchedule maps fresh, stale and failed reads to results, and reports a problem for stale
 * and failed reads. Both paths decode raw snapshots through the remote source's parser.
 */
package com.obnetor.xfdm.data.repository.schedule

import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import com.obnetor.xfdm.data.repository.snapshot.SnapshotResult
import com.obnetor.xfdm.data.supabase.schedule.ScheduleRemoteSource
import app.schedule.ScheduleFeed
import com.obnetor.xfdm.domain.repository.FeedResult
import com.obnetor.xfdm.domain.repository.ItemSourceRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import app.observability.report
import app.observability.reportFailure

class ScheduleRepositoryImpl @Inject constructor(
    private val remote: ScheduleRemoteSource,
    private val snapshots: RemoteSnapshotStore,
    private val problemReporter: ProblemReporter,
) : ItemSourceRepository {
    /**
     * Both store calls pass the same key and version, so the cached read and the read-through use
     * one snapshot entry.
     */
    companion object {
        private const val FEED = "schedule"
        private const val VERSION = 1
    }

    // Emits the cached snapshot first (if any), then the result of a refresh.
    override fun observeSchedule(): Flow<FeedResult> = flow {
        // The second destructured component is ignored. With no cached snapshot nothing is emitted
        // before the refresh result, so collectors see either one or two emissions.
        snapshots.readCached(FEED, VERSION, decode = ::parseSnapshot)?.let { (feed, _) ->
            emit(FeedResult.Content(feed))
        }
        emit(refreshSchedule())
    }

    override suspend fun refreshSchedule(): FeedResult = when (
        val result = snapshots.readThrough(
            key = FEED,
            version = VERSION,
            fetch = remote::fetchSchedules,
            decode = ::parseSnapshot,
        )
    ) {
        is SnapshotResult.Fresh -> FeedResult.Content(result.value)
        is SnapshotResult.Stale -> {
            // Stale data is still returned as Content, but the load is reported without a cause,
            // and a notice string is attached for display.
            problemReporter.report(
                feature = ProblemFeature.Schedule,
                operation = ProblemOperation.LoadSchedule,
            )
            FeedResult.Content(result.value, notice = "\u7f51\u7edc\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u5df2\u663e\u793a\u7f13\u5b58\u5185\u5bb9")
        }
        is SnapshotResult.Failed -> {
            problemReporter.reportFailure(
                feature = ProblemFeature.Schedule,
                operation = ProblemOperation.LoadSchedule,
                cause = result.cause,
            )
            FeedResult.Error("\u5468\u8868\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", result.cause)
        }
    }

    /**
     * Both snapshot reads share this parser, with the store supplying raw and the fetch time.
     */
    private fun parseSnapshot(raw: String, fetchedAtEpochMillis: Long): ScheduleFeed =
        remote.getSchedule(raw, fetchedAtEpochMillis)
}
