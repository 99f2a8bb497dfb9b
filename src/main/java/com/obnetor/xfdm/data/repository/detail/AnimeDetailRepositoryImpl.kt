/*
 * Loads anime detail for one id by combining a remote public record, related comics, external
 * metadata, per-user state and offline artwork records into an AnimeAccess result. Fresh loads run
 * through loadFresh and fetchFresh. The public record, related comics and metadata are kept in a
 * bounded in-memory map, and the raw JSON is written to the local DAO. When the network fails,
 * readCache parses that stored JSON back, and observeEntity emits the stored copy before the fresh
 * result. Every access to the in-memory map synchronizes on the map itself.
 */
package com.obnetor.xfdm.data.repository.detail

import anime.detail.AnimeDetailOfflineArtwork
import anime.detail.AnimeDetailPayload
import anime.detail.RelatedComic
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.detail.DetailDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadRowLoader
import com.obnetor.xfdm.data.supabase.detail.AnimeDetailParser
import com.obnetor.xfdm.data.supabase.detail.AnimeUserDetailState
import com.obnetor.xfdm.data.supabase.detail.DetailRepository
import com.obnetor.xfdm.data.supabase.detail.RemoteAnimeDetailPublic
import com.obnetor.xfdm.data.supabase.detail.RemoteAnimeTmdbMeta
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.repository.EntityRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import app.observability.report
import app.observability.reportFailure

/**
 * The primary constructor takes the time source as a function returning epoch milliseconds; it
 * stamps fetched details and measures in-memory age.
 */
class AnimeDetailRepositoryImpl(
    private val remote: DetailRepository,
    private val local: DetailDao,
    private val parser: AnimeDetailParser,
    private val clock: () -> Long,
    private val offlineArtworkLocal: OfflineDownloadRowLoader,
    private val problemReporter: ProblemReporter,
) : EntityRepository {
    /**
     * The injected constructor supplies System.currentTimeMillis as the clock.
     */
    @Inject constructor(
        remote: DetailRepository,
        local: DetailDao,
        parser: AnimeDetailParser,
        offlineArtwork: OfflineDownloadRowLoader,
        problemReporter: ProblemReporter,
    ) : this(remote, local, parser, { System.currentTimeMillis() }, offlineArtwork, problemReporter)

    /**
     * Timestamp is the clock value taken at fetch time; it is the base for the TTL age check and
     * becomes fetchedAtEpochMillis when the entry is reused.
     */
    class CacheEntry(
        val detail: RemoteAnimeDetailPublic,
        val relatedComics: List<RelatedComic>,
        val metadata: RemoteAnimeTmdbMeta?,
        val timestamp: Long,
    )

    /**
     * The map is access-ordered (third argument true), so each get moves an entry to the end, and
     * the least recently used entry is dropped when a 33rd is inserted. Because reads reorder
     * entries, lookups also run under the lock.
     */
    private val publicMemory = object : LinkedHashMap<Long, CacheEntry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, CacheEntry>): Boolean = size > 32
    }

    /**
     * A stored copy, if present, is emitted before the network result, so collectors may receive
     * two Content values.
     */
    override fun observeEntity(id: Long): Flow<AnimeAccess> = flow {
        val cached = readCache(id)
        if (cached != null) emit(AnimeAccess.Content(cached))
        val fresh = loadFresh(id, reusePublicMemory = true)
        when (fresh) {
            is AnimeAccess.Content -> emit(fresh)
            is AnimeAccess.Locked -> emit(fresh)
            is AnimeAccess.NotFound -> emit(fresh)
            is AnimeAccess.Error -> {
                // loadFresh already substitutes the stored copy when its own read finds one, so
                // this checks the earlier read again and re-shows that copy with the notice
                // instead of an error.
                if (cached == null) {
                    emit(fresh)
                } else {
                    emit(AnimeAccess.Content(cached, "网络暂时不可用，已显示缓存详情"))
                }
            }
        }
    }

    /**
     * Passing false skips the in-memory snapshot, so a refresh always asks the remote source for
     * public detail.
     */
    override suspend fun refreshEntity(id: Long): AnimeAccess = loadFresh(id, reusePublicMemory = false)

    private fun emptyUserState(): AnimeUserDetailState = AnimeUserDetailState(null, null, emptySet())

    private suspend fun loadFresh(id: Long, reusePublicMemory: Boolean): AnimeAccess {
        // Cancellation propagates; any other failure falls back to the cached detail.
        val error = try {
            // On success the function returns from inside the try; error holds a value only when
            // fetchFresh threw.
            return fetchFresh(id, reusePublicMemory)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            failure
        }
        // With a stored copy the problem is reported without its cause and the copy is returned
        // with a notice; otherwise the cause is reported and Error is returned.
        val cached = readCache(id)
        return if (cached != null) {
            problemReporter.report(feature = ProblemFeature.Detail, operation = ProblemOperation.LoadDetail)
            AnimeAccess.Content(cached, "网络暂时不可用，已显示缓存详情")
        } else {
            problemReporter.reportFailure(feature = ProblemFeature.Detail, operation = ProblemOperation.LoadDetail, cause = error)
            AnimeAccess.Error("番剧详情加载失败，请稍后重试", error)
        }
    }

    private suspend fun fetchFresh(id: Long, reusePublicMemory: Boolean): AnimeAccess = coroutineScope {
        val cachedPublic = if (reusePublicMemory) getCachedDetail(id) else null
        // A null remote result drops any in-memory snapshot for the id before NotFound is
        // returned; an exception from fetchPublicDetail is not caught here and reaches loadFresh.
        val publicResponse = cachedPublic?.detail ?: remote.fetchPublicDetail(id)
            ?: return@coroutineScope removeFromMemory(id).let { AnimeAccess.NotFound(id) }
        val summary = publicResponse.payload
        // A placeholder is returned as Locked unless canAccessSage() returns true. No
        // user-state request has started at this point.
        if (summary.anime.isPlaceholder && !remote.canAccessSage()) return@coroutineScope AnimeAccess.Locked(id)
        // User state loads concurrently, and any failure yields an empty state so the detail still
        // shows.
        val userStateDeferred = async { runCatching { remote.fetchUserState(id) }.getOrElse { emptyUserState() } }
        // On an in-memory hit only user state and offline artwork are fetched; related comics,
        // metadata and the timestamp come from the snapshot.
        if (cachedPublic != null) {
            val state = userStateDeferred.await()
            return@coroutineScope AnimeAccess.Content(
                summary.copy(
                    relatedComics = cachedPublic.relatedComics,
                    favoriteStatus = state.favoriteStatus,
                    progress = state.progress,
                    watchedEpisodeIds = state.watchedEpisodeIds,
                    tmdbMetadata = cachedPublic.metadata?.metadata,
                    fetchedAtEpochMillis = cachedPublic.timestamp,
                    isFromCache = false,
                ).withOfflineArtwork(id),
            )
        }
        // Related comics and metadata load in parallel, and each failure is wrapped rather than
        // thrown, leaving an empty list or null metadata.
        val relatedDeferred = async { runCatching { remote.fetchRelatedComics(id) } }
        val metadataDeferred = async { runCatching { remote.fetchTmdbMetadata(id) } }
        val timestamp = clock()
        val metadata = metadataDeferred.await().getOrNull()
        val related = relatedDeferred.await().getOrDefault(emptyList())
        // Only a snapshot whose two parts both succeeded is kept in memory, so a partial result is
        // fetched again on the next load rather than reused until the TTL ends.
        if (metadataDeferred.await().isSuccess && relatedDeferred.await().isSuccess) {
            putInMemory(id, CacheEntry(publicResponse, related, metadata, timestamp))
        }
        // A failed disk write is reported with only the exception's class name and does not fail
        // the load.
        runCatching { local.updateDetail(id, publicResponse.rawJson, metadata?.rawJson, timestamp) }.onFailure {
            problemReporter.report(
                feature = ProblemFeature.Detail,
                operation = ProblemOperation.LoadDetail,
                state = "cache_write_failed",
                context = ProblemContext.of(ProblemContextKey.ErrorType to it::class.java.name),
            )
        }

        val state = userStateDeferred.await()
        AnimeAccess.Content(
            summary.copy(
                relatedComics = related,
                favoriteStatus = state.favoriteStatus,
                progress = state.progress,
                watchedEpisodeIds = state.watchedEpisodeIds,
                tmdbMetadata = metadata?.metadata,
                fetchedAtEpochMillis = timestamp,
                isFromCache = false,
            ).withOfflineArtwork(id),
        )
    }

    private suspend fun readCache(id: Long): AnimeDetailPayload? {
        val cached = local.getDetail(id) ?: return null
        // A row from another schema version, or JSON that no longer parses, is treated as absent.
        if (cached.schemaVersion != CACHE_SCHEMA_VERSION) return null
        val public = parser.parseAnimeDetail(cached.payloadJson, cached.fetchedAtEpochMillis, fromCache = true)?.payload ?: return null
        val metadata = cached.tmdbMetadataJson?.let(parser::parseTmdbMetadata)
        // Placeholder entries yield null here, so a placeholder never appears as Content from the
        // stored copy.
        return public.copy(tmdbMetadata = metadata).withOfflineArtwork(id).takeIf { !it.anime.isPlaceholder }
    }

    private fun getCachedDetail(id: Long): CacheEntry? = synchronized(publicMemory) {
        val cached = publicMemory[id] ?: return null
        val age = clock() - cached.timestamp
        // A negative age means the clock went backwards, and such entries are evicted along with
        // expired ones. For example, an entry stored at 1,000,000 and read at 1,299,999 has age
        // 299,999 and is a hit; read at 1,300,000, it reaches the TTL and is evicted.
        if (age < 0 || age >= PUBLIC_MEMORY_TTL_MILLIS) {
            publicMemory.remove(id)
            return null
        }
        return cached
    }

    private suspend fun AnimeDetailPayload.withOfflineArtwork(id: Long): AnimeDetailPayload {
        // If the offline row lookup fails or finds nothing, the payload is returned unchanged.
        val row = runCatching { offlineArtworkLocal.loadByRowId(id) }.getOrNull() ?: return this
        return copy(
            offlineArtwork = AnimeDetailOfflineArtwork(
                coverAssetHash = row.coverAssetHash,
                posterAssetHash = row.posterAssetHash,
                backdropAssetHash = row.backdropAssetHash,
                logoAssetHash = row.logoAssetHash,
            ),
        )
    }

    private fun putInMemory(id: Long, entry: CacheEntry) = synchronized(publicMemory) { publicMemory[id] = entry }

    private fun removeFromMemory(id: Long) = synchronized(publicMemory) { publicMemory.remove(id) }

    companion object {
        // Reused public detail stays fresh for five minutes.
        private const val PUBLIC_MEMORY_TTL_MILLIS = 300_000L

        // Only cached rows with this schema version are read back.
        private const val CACHE_SCHEMA_VERSION = 2
    }
}
