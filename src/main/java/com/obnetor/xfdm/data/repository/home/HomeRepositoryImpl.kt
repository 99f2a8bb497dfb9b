/*
 * Loads the home feed from the network, writes the raw response to a local cache, and falls back
 * to that cache when the fetch fails. refreshHomeFeed does one fetch-and-store round and turns
 * failure into either cached content with a notice or an error result. observeHomeFeed wraps it in
 * a cold flow that first shows whatever cache is readable. readCached is the only path from stored
 * JSON back to a HomeFeed, and failures are reported through ProblemReporter.
 */
package com.obnetor.xfdm.data.repository.home

import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.home.HomeCacheDao
import com.obnetor.xfdm.data.supabase.home.HomeFeedParser
import com.obnetor.xfdm.data.supabase.home.HomeRepository
import com.obnetor.xfdm.domain.repository.FeedLoadResult
import com.obnetor.xfdm.domain.repository.UserSessionRepository
import app.home.HomeFeed
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import app.observability.report
import app.observability.reportFailure

class HomeRepositoryImpl(
    private val remote: HomeRepository,
    private val local: HomeCacheDao,
    private val parser: HomeFeedParser,
    private val clock: () -> Long,
    private val problemReporter: ProblemReporter,
) : UserSessionRepository {
    @Inject
    constructor(
        remote: HomeRepository,
        local: HomeCacheDao,
        parser: HomeFeedParser,
        problemReporter: ProblemReporter,
    ) : this(remote, local, parser, { System.currentTimeMillis() }, problemReporter)

    override suspend fun refreshHomeFeed(): FeedLoadResult =
        try {
            val response = remote.fetchHomeFeed(20)
            // Read once after the fetch so the stored cache row and the returned feed carry the
            // same timestamp; if clock() returns 1000, both hold 1000.
            val fetchedAt = clock()
            // Only the raw JSON is stored, and readCached parses it again. If this save throws,
            // the freshly fetched feed is dropped and the catch below serves the cache instead.
            local.saveHomeCache(response.rawJson, fetchedAt)
            FeedLoadResult.Content(response.feed.copy(fetchedAtEpochMillis = fetchedAt, isFromCache = false))
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // Fall back to the cached feed when the network request fails.
            readCached()?.let {
                // A cache hit is reported without the throwable, while the no-cache branch below
                // passes it to reportFailure.
                problemReporter.report(ProblemFeature.Home, ProblemOperation.LoadHome)
                FeedLoadResult.Content(
                    feed = it,
                    notice = "网络暂时不可用，已显示缓存内容",
                )
            } ?: run {
                problemReporter.reportFailure(ProblemFeature.Home, ProblemOperation.LoadHome, throwable)
                FeedLoadResult.Error(message = "首页加载失败，请稍后重试", cause = throwable)
            }
        }

    /**
     * Each collection runs a fresh cache read and refresh. With a readable cache and a failed
     * fetch, the refresh itself normally returns cached content with the notice. The Error branch
     * with a cache is reached only when the second cache read inside refreshHomeFeed returns null.
     */
    override fun observeHomeFeed(): Flow<FeedLoadResult> = flow {
        // Emit the cached feed first, then the refreshed result.
        val cached = readCached()
        if (cached != null) emit(FeedLoadResult.Content(feed = cached))
        when (val result = refreshHomeFeed()) {
            is FeedLoadResult.Content -> emit(result)
            is FeedLoadResult.Error -> if (cached == null) emit(result) else {
                emit(
                    FeedLoadResult.Content(
                        feed = cached,
                        notice = "网络暂时不可用，已显示缓存内容",
                    ),
                )
            }
        }
    }

    private suspend fun readCached(): HomeFeed? {
        val snapshot = local.readHomeFeed() ?: return null
        // Only snapshots with schema version 1 are parsed.
        return snapshot.takeIf { it.schemaVersion == 1 }?.let { parser.parse(it.payloadJson, it.fetchedAtEpochMillis) }
    }
}
