/*
 * Turns a ranking query into a cache key, reads the page through the snapshot store with the
 * remote source as fetcher and the parser as decoder, and maps each snapshot result to a returned
 * page or a thrown exception.
 */
package com.obnetor.xfdm.data.repository.ranking

import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import com.obnetor.xfdm.data.repository.snapshot.SnapshotResult
import com.obnetor.xfdm.data.supabase.ranking.RankingRemoteSource
import com.obnetor.xfdm.data.supabase.ranking.RankingResponseParser
import com.obnetor.xfdm.domain.repository.EventUploadRepository
import app.observability.report
import app.observability.reportFailure
import ranking.RankingPage
import ranking.RankingQuery
import javax.inject.Inject

/**
 * Loads rankings through the remote snapshot store. Stale snapshots are reported and
 * returned marked as cached; failures are reported and rethrown.
 */
internal class RankingRepositoryImpl @Inject constructor(
    private val remote: RankingRemoteSource,
    private val parser: RankingResponseParser,
    private val snapshots: RemoteSnapshotStore,
    private val problemReporter: ProblemReporter,
) : EventUploadRepository {

    override suspend fun getRanking(query: RankingQuery): RankingPage {
        // Normalizing first makes the key and the remote fetch use the same query, so equivalent
        // queries share one snapshot.
        val normalizedQuery = query.normalized()
        // Limit and offset are in the key, so pages are stored separately: limit 20 with offset 0
        // and with offset 20 give two distinct keys.
        val cacheKey = "ranking:${normalizedQuery.kind.key}:${normalizedQuery.typeId}:" +
            "${normalizedQuery.region}:${normalizedQuery.year}:${normalizedQuery.limit}:${normalizedQuery.offset}"
        // readThrough decides when fetch and decode run; the decode lambda ignores its second
        // argument and parses only the raw response.
        return when (
            val result = snapshots.readThrough(
                key = cacheKey,
                version = 1,
                fetch = { remote.fetchRanking(normalizedQuery) },
                decode = { raw, _ -> parser.parseRankings(raw) },
            )
        ) {
            is SnapshotResult.Fresh -> result.value
            is SnapshotResult.Stale -> {
                problemReporter.report(ProblemFeature.Ranking, ProblemOperation.LoadRanking)
                // Flags the page as cached so callers can tell stale data from fresh.
                result.value.copy(isFromCache = true)
            }
            is SnapshotResult.Failed -> {
                // Reported with its cause before rethrowing, so the caller still receives the
                // original exception.
                problemReporter.reportFailure(ProblemFeature.Ranking, ProblemOperation.LoadRanking, result.cause)
                throw result.cause
            }
        }
    }

    companion object
}
