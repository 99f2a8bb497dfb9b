/*
 * Runs anime search on top of a remote source, a local history table and a snapshot cache, and
 * reports failures to a problem reporter. Suggestions and random picks go straight to the remote
 * inside observed, which reports any error and rethrows it. Full searches first clean up their
 * input. Page 1 is served through the snapshot store's read-through, and later pages are fetched
 * directly. The trimmed query is then saved to history with the injected clock. Reading, deleting
 * and clearing history are handed to the DAO.
 */
package com.obnetor.xfdm.data.repository.search

import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.local.search.SearchHistoryDao
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import com.obnetor.xfdm.data.repository.snapshot.SnapshotResult
import com.obnetor.xfdm.data.supabase.search.SearchRemoteSource
import com.obnetor.xfdm.data.supabase.search.SearchResponseParser
import com.obnetor.xfdm.domain.repository.MessageRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import app.anime.AnimeSearchInput
import app.anime.AnimeSearchResult
import app.anime.SearchHistoryItem
import app.observability.report
import app.observability.reportFailure
import java.util.concurrent.CancellationException
import javax.inject.Inject

class SearchRepositoryImpl(
    private val remote: SearchRemoteSource,
    private val local: SearchHistoryDao,
    private val parser: SearchResponseParser,
    private val snapshots: RemoteSnapshotStore,
    private val clock: () -> Long,
    private val problemReporter: ProblemReporter,
) : MessageRepository {

    /**
     * Injection entry point that fixes the clock to wall-clock milliseconds, while the primary
     * constructor accepts any clock.
     */
    @Inject
    constructor(
        remote: SearchRemoteSource,
        local: SearchHistoryDao,
        parser: SearchResponseParser,
        snapshots: RemoteSnapshotStore,
        problemReporter: ProblemReporter,
    ) : this(
        remote = remote,
        local = local,
        parser = parser,
        snapshots = snapshots,
        clock = { System.currentTimeMillis() },
        problemReporter = problemReporter,
    )

    /**
     * Maps each DAO row to a domain SearchHistoryItem, emitting a new list whenever the DAO flow
     * emits.
     */
    override fun observeSearchHistory(): Flow<List<SearchHistoryItem>> =
        local.observeSearchHistory().map { items ->
            items.map { item ->
                SearchHistoryItem(
                    query = item.query,
                    searchedAtEpochMillis = item.searchedAtEpochMillis,
                )
            }
        }

    /**
     * The limit is clamped to 1..20, so 0 becomes 1 and 50 becomes 20. Errors are reported and
     * rethrown by observed.
     */
    override suspend fun getRandomAnimes(limit: Int) =
        observed { remote.getRandomAnimes(limit.coerceIn(MinSuggestionLimit, MaxSuggestionLimit)) }

    override suspend fun suggestAnimes(query: String, limit: Int) =
        observed { remote.suggestAnimes(query.trim(), limit.coerceIn(MinSuggestionLimit, MaxSuggestionLimit)) }

    /**
     * A probe failure does not fail the call: it is reported as a degraded warning and answered
     * with false, so callers cannot tell a failure from no match.
     */
    override suspend fun hasGatedAnimeSearchMatch(query: String): Boolean =
        try {
            remote.hasGatedAnimeSearchMatch(query.trim())
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch, so coroutine cancellation is
            // never turned into false.
            throw error
        } catch (error: Throwable) {
            problemReporter.reportFailure(
                feature = ProblemFeature.Search,
                operation = ProblemOperation.SearchHintProbe,
                cause = error,
                code = ProblemCode.UnexpectedException,
                severity = ProblemSeverity.Warning,
                recovery = ProblemRecovery.Degraded,
            )
            false
        }

    override suspend fun searchAnimes(input: AnimeSearchInput): AnimeSearchResult {
        // Blank terms become null, so "  naruto " becomes "naruto" and "   " becomes null, and a
        // null term is never saved to history.
        val queryToPersist = input.searchTerm?.trim()?.takeIf(String::isNotEmpty)
        // A page below 1 becomes 1 and perPage is clamped to 1..60, so page 0 with 100 per page is
        // sent as page 1 with 60.
        val normalizedInput = input.copy(
            searchTerm = queryToPersist,
            page = input.page.coerceAtLeast(MinPage),
            perPage = input.perPage.coerceIn(MinPerPage, MaxPerPage),
        )
        // Only the first page is served through the snapshot cache.
        val result = if (normalizedInput.page != MinPage) {
            observed {
                // Later pages bypass the snapshot store and use the fetched value directly, with
                // failures reported by observed.
                remote.searchAnimes(normalizedInput).value
            }
        } else {
            searchWithSnapshot(normalizedInput)
        }

        // History is written only after the search returns, so a search that throws leaves history
        // unchanged.
        if (queryToPersist != null) {
            local.saveSearchQuery(queryToPersist, clock())
        }

        return result
    }

    override suspend fun removeSearchHistory(query: String) {
        // Whitespace-only input is ignored rather than passed to the DAO.
        val normalizedQuery = query.trim()
        if (normalizedQuery.isNotEmpty()) {
            local.deleteSearchQuery(normalizedQuery)
        }
    }

    override suspend fun clearHistory() {
        local.clearSearchHistory()
    }

    /**
     * Wraps remote calls so that any failure other than cancellation is reported under Search and
     * then rethrown unchanged.
     */
    private suspend fun <T> observed(block: suspend () -> T): T =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            problemReporter.reportFailure(feature = ProblemFeature.Search, operation = ProblemOperation.Search, cause = error)
            throw error
        }

    private suspend fun searchWithSnapshot(input: AnimeSearchInput): AnimeSearchResult {
        // The key is built from the already normalized input, so clamped page and perPage values
        // are what the key reflects.
        val key = "search:$input"
        // Read-through fetches the raw remote response and decodes it with the parser, tagged with
        // SchemaVersion.
        val result = snapshots.readThrough(
            key = key,
            version = SchemaVersion,
            fetch = { remote.searchAnimes(input) },
            decode = { raw, _ -> parser.parseSearchAnimeResult(raw) },
        )
        return when (result) {
            is SnapshotResult.Fresh -> result.value
            is SnapshotResult.Stale -> {
                // Stale data is still returned, flagged isFromCache, with a report that carries no
                // failure cause.
                problemReporter.report(feature = ProblemFeature.Search, operation = ProblemOperation.Search)
                result.value.copy(isFromCache = true)
            }
            is SnapshotResult.Failed -> {
                // The failure cause is reported and then thrown to the caller, so nothing from the
                // cache is returned.
                problemReporter.reportFailure(feature = ProblemFeature.Search, operation = ProblemOperation.Search, cause = result.cause)
                throw result.cause
            }
        }
    }

    companion object {
        /**
         * The version passed to the snapshot store with every first-page search.
         */
        private const val SchemaVersion = 1
        private const val MinSuggestionLimit = 1
        private const val MaxSuggestionLimit = 20
        private const val MinPage = 1
        private const val MinPerPage = 1
        private const val MaxPerPage = 60
    }
}
