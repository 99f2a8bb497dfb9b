/*
 * Reads and marks the signed-in user's notifications in a Supabase `notifications` table and
 * exposes them as a list that refreshes itself. `observeNotifications` follows the auth session
 * status. For each distinct user id it runs a flow that loads at once, then reloads on every
 * one-minute timer tick and on every refresh signal raised after a mark-read update. Each loaded
 * list gets anime cover URLs from a per-collection cache, filled from published rows of the
 * `animes` table. With no session, the list is empty and the mark-read calls return without
 * querying.
 */
package com.obnetor.xfdm.data.supabase.notification

import com.obnetor.xfdm.data.supabase.user.currentUserUuid
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import notification.XfdmNotification
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseNotificationRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val postgrest: Postgrest,
) : NotificationRemoteSource {

    /**
     * Ignoring unknown keys keeps decoding from failing if a response carries fields the DTOs do
     * not declare.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * With one buffer slot and DROP_OLDEST, `tryEmit` never suspends or fails, and several signals
     * raised during one reload collapse into a single pending reload.
     */
    private val refreshEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override suspend fun markAllAsRead() {
        val userId = currentUserId() ?: return
        postgrest.from("notifications").update(
            update = {
                set("is_read", true)
            },
        ) {
            // Scoping to the user and to unread rows means only this user's unread notifications
            // are rewritten.
            filter {
                eq("user_id", userId.toString())
                eq("is_read", false)
            }
        }
        // The signal makes active observers reload now instead of waiting up to a minute for the
        // timer.
        signalRefresh()
    }

    override suspend fun markAsRead(notificationId: UUID) {
        val userId = currentUserId() ?: return
        postgrest.from("notifications").update(
            update = {
                set("is_read", true)
            },
        ) {
            filter {
                eq("id", notificationId.toString())
                // An id belonging to another user matches no row, so nothing changes, but the
                // refresh still fires.
                eq("user_id", userId.toString())
                eq("is_read", false)
            }
        }
        signalRefresh()
    }

    /**
     * `distinctUntilChanged` keeps session events that leave the same user from restarting
     * polling. `flatMapLatest` cancels the old user's polling and cover cache when the user
     * changes.
     */
    override fun observeNotifications(limit: Int): Flow<List<XfdmNotification>> =
        client.auth.sessionStatus
            .map { currentUserIdOrNull() }
            .distinctUntilChanged()
            .flatMapLatest { userId ->
                if (userId == null) {
                    flowOf(emptyList())
                } else {
                    flow {
                        emitAllForUser(userId, limit)
                    }
                }
            }

    private fun currentUserId(): UUID? = currentUserIdOrNull()

    private fun currentUserIdOrNull(): UUID? = client.auth.currentSessionOrNull()?.let { session ->
        session.currentUserUuid()
    }

    private suspend fun FlowCollector<List<XfdmNotification>>.emitAllForUser(userId: UUID, limit: Int) {
        // The cache lives only as long as this collection, so a new user or a new collector starts
        // empty.
        val animeCoverCache = mutableMapOf<Long, String?>()
        emitRefreshed(
            signals = merge(timerFlow(), refreshEvents),
            fetch = { fetchNotifications(userId, limit) },
            postProcess = { withAnimeCovers(it, animeCoverCache) },
        )
    }

    private suspend fun fetchAnimeCovers(ids: List<Long>): Map<Long, String?> {
        // An empty id list skips the network call entirely.
        if (ids.isEmpty()) return emptyMap()
        val result = postgrest.from("animes").select(animeCoverColumns) {
            filter {
                isIn("id", ids)
                // Ids of unpublished or absent animes are left out of the result and so end up
                // cached as null.
                eq("is_published", true)
            }
        }
        val list = json.decodeFromString(ListSerializer(NotificationAnimeCoverDto.serializer()), result.data)
        return list.associate { it.id to it.coverUrl }
    }

    private suspend fun fetchNotifications(userId: UUID, limit: Int): List<XfdmNotification> {
        val result = postgrest.from("notifications").select(notificationColumns) {
            filter {
                eq("user_id", userId.toString())
            }
            order("created_at", Order.DESCENDING)
            // Combined with the descending order, the limit keeps only the newest `limit`
            // notifications.
            limit(limit.toLong())
        }
        return json.decodeFromString(ListSerializer(NotificationDto.serializer()), result.data)
            .map(NotificationDto::toDomain)
    }

    private fun signalRefresh() {
        refreshEvents.tryEmit(Unit)
    }

    private suspend fun withAnimeCovers(
        items: List<XfdmNotification>,
        animeCoverCache: MutableMap<Long, String?>,
    ): List<XfdmNotification> {
        // Covers that items already carry seed the cache, so those ids need no lookup.
        items.forEach { item ->
            val animeId = item.animeId
            val coverUrl = item.animeCoverUrl
            if (animeId != null && !coverUrl.isNullOrBlank()) {
                animeCoverCache[animeId] = coverUrl
            }
        }

        val animeIds = items.mapNotNull { it.animeId }.distinct()
        // An id cached as null still counts as present, so it is not refetched later. For example,
        // with ids 5, 5 and 7, where 5 has a URL, only 7 is queried.
        val missingIds = animeIds.filterNot(animeCoverCache::containsKey)
        if (missingIds.isNotEmpty()) {
            // If the lookup fails, every missing id is cached as null and is not retried during
            // this collection.
            val loadedCovers = runCatching { fetchAnimeCovers(missingIds) }.getOrDefault(emptyMap())
            missingIds.forEach { animeId ->
                animeCoverCache[animeId] = loadedCovers[animeId]
            }
        }

        return items.map { item ->
            val animeId = item.animeId
            // Items without an anime id, or whose id is not cached, pass through unchanged.
            // Otherwise the cached value, possibly null, replaces the cover.
            if (animeId == null || !animeCoverCache.containsKey(animeId)) {
                item
            } else {
                item.copy(animeCoverUrl = animeCoverCache[animeId])
            }
        }
    }

    /** Ticks once a minute while the list is collected, so new notifications show up without a refresh. */
    private fun timerFlow(): Flow<Unit> = flow {
        // Runs until the collector is cancelled, for example when `flatMapLatest` switches users.
        while (true) {
            delay(POLL_INTERVAL_MS)
            emit(Unit)
        }
    }

    /** Emits the first load at once, then a fresh load for each signal (timer tick or a mark-read refresh). */
    private suspend fun <T> FlowCollector<T>.emitRefreshed(
        signals: Flow<Unit>,
        fetch: suspend () -> T,
        postProcess: suspend (T) -> T,
    ) {
        emit(postProcess(fetch()))
        // Reloads run one at a time, so each signal waits for the previous fetch and emit to
        // finish.
        signals.collect { emit(postProcess(fetch())) }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 60_000L

        val notificationColumns: Columns = Columns.list(
            "id",
            "user_id",
            "sender_id",
            "type",
            "title",
            "body",
            "data",
            "is_read",
            "read_at",
            "created_at",
        )

        val animeCoverColumns: Columns = Columns.list("id", "cover_url")
    }
}
