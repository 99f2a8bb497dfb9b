/*
 * Serves discover pages and tag lists from a remote source, using snapshots for first pages and
 * tags. First pages of browse and recent results, plus the tag list, go through cachedRead. That
 * call asks the snapshot store for a fresh, stale or failed result and turns each into a value or
 * an exception. Every other request goes straight to the remote source inside observed. Both paths
 * report failures under the same Discover feature and LoadDiscover operation before rethrowing
 * them.
 */
package com.obnetor.xfdm.data.repository.discover

import app.observability.report
import app.observability.reportFailure
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import com.obnetor.xfdm.data.repository.snapshot.SnapshotResult
import app.remote.RemotePayload
import com.obnetor.xfdm.data.supabase.discover.DiscoverRepository
import com.obnetor.xfdm.data.supabase.discover.DiscoverResponseParser
import discover.AnimeQuery
import discover.AudioUpload
import discover.DiscoverPage
import discover.DiscoverQuery
import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject

class DiscoverRepositoryImpl @Inject constructor(
    private val remote: DiscoverRepository,
    private val parser: DiscoverResponseParser,
    private val snapshots: RemoteSnapshotStore,
    private val problemReporter : ProblemReporter
) : MediaUploadRepository {
    override suspend fun sageAnimes(query: AnimeQuery): DiscoverPage {
        // No snapshot is used here: the remote value is returned as is, and any failure is
        // reported and rethrown by observed.
        return observed { remote.getDiscoverFeed(query.normalized()).value }
    }

    override suspend fun discover(request: DiscoverQuery): DiscoverPage {
        val normalized = request.normalized()
        // Only the first page goes through the snapshot cache.
        if (normalized.page != FIRST_PAGE) {
            return observed { remote.searchDiscover(normalized).value }
        }
        // The key includes the string form of the normalized request, so each distinct rendering
        // gets its own snapshot entry.
        val key = "discover:browse:$normalized"
        return cachedPage(key) { remote.searchDiscover(normalized) }
    }

    override suspend fun recentlyUpdated(request: AudioUpload): DiscoverPage {
        val normalized = request.normalized()
        // Same paging rule as discover: only page 1 is read through snapshots.
        if (normalized.page != FIRST_PAGE) {
            return observed { remote.getDiscoverSectionByAudio(normalized).value }
        }
        val key = "discover:recent:$normalized"
        return cachedPage(key) { remote.getDiscoverSectionByAudio(normalized) }
    }

    override suspend fun metaTags(): List<String> {
        // The default markAsCached leaves the tag list unchanged, since a List<String> has no
        // cache flag to set.
        return cachedRead(
            key = "discover:meta_tags",
            fetch = remote::getTrendingTags,
            parse = parser::parseMetaTags,
        )
    }

    private suspend fun cachedPage(key: String, fetch: suspend () -> RemotePayload<DiscoverPage>): DiscoverPage {
        return cachedRead(
            key = key,
            fetch = fetch,
            parse = parser::parseAnimeRows,
            markAsCached = { page -> page.copy(isFromCache = true) },
        )
    }

    private suspend fun <T> cachedRead(
        key: String,
        fetch: suspend () -> RemotePayload<T>,
        parse: (String) -> T,
        markAsCached: (T) -> T = { it },
    ): T {
        return when (
            val result = snapshots.readThrough(
                key = key,
                version = 1,
                fetch = fetch,
                decode = { raw, _ -> parse(raw) },
            )
        ) {
            is SnapshotResult.Fresh -> result.value
            is SnapshotResult.Stale -> {
                // A stale snapshot still counts as a value for the caller; the problem is reported
                // without a cause, and the page is flagged as cached.
                problemReporter.report(ProblemFeature.Discover, ProblemOperation.LoadDiscover)
                markAsCached(result.value)
            }
            is SnapshotResult.Failed -> {
                problemReporter.reportFailure(ProblemFeature.Discover, ProblemOperation.LoadDiscover, result.cause)
                // The failure is reported first and then thrown, so callers see the same error
                // that was logged.
                throw result.cause
            }
        }
    }

    private suspend fun <T> observed(block: suspend () -> T): T {
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            problemReporter.reportFailure(ProblemFeature.Discover, ProblemOperation.LoadDiscover, error)
            throw error
        }
    }

    private companion object {
        const val FIRST_PAGE = 1
    }
}
