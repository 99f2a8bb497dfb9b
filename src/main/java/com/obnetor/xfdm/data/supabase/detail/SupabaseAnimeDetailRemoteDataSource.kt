/*
 * Fetches anime detail data from a Supabase backend through Postgrest table selects and RPC calls,
 * and hands each raw JSON result to AnimeDetailParser to build the returned objects. The access
 * check and the per-user state first look for a current auth session and return a default at once
 * when there is none. Public detail, TMDB metadata and related comics are queried whether or not
 * anyone is signed in. Table names, function names and the selected column lists live in the
 * companion object.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.RelatedComic
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject

class SupabaseAnimeDetailRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val postgrest: Postgrest,
    private val parser: AnimeDetailParser,
) : DetailRepository {
    override suspend fun canAccessSage(): Boolean {
        // With no session, access is reported as false and the RPC is never called.
        if (client.auth.currentSessionOrNull() == null) return false

        val result = postgrest.rpc(RPC_CAN_ACCESS_SAGE)
        return parser.parseBoolean(result.data)
    }

    override suspend fun fetchUserState(animeId: Long): AnimeUserDetailState {
        if (client.auth.currentSessionOrNull() == null) {
            // Signed-out users get an empty state, with both nullable fields null and an empty
            // set, and no query is issued.
            return AnimeUserDetailState(null, null, emptySet())
        }

        val favoriteResult = postgrest.from(TABLE_ANIME_FAVORITES).select(
            columns = FAVORITE_COLUMNS,
        ) {
            filter { eq("anime_id", animeId) }
            order(column = "created_at", order = Order.DESCENDING)
            // Only the newest favorite row by created_at is fetched, so the parser sees at most
            // one entry.
            limit(1)
        }

        val progressResult = postgrest.from(TABLE_PLAY_PROGRESS).select(
            columns = PROGRESS_COLUMNS,
        ) {
            filter { eq("anime_id", animeId) }
            order(column = "last_played_at", order = Order.DESCENDING)
            // Progress rows come newest first and are capped at 200, so any older rows past that
            // cap never reach the parser.
            limit(200)
        }

        return parser.parseWatchState(
            favoriteJson = favoriteResult.data,
            progressJson = progressResult.data,
        )
    }

    override suspend fun fetchTmdbMetadata(animeId: Long): RemoteAnimeTmdbMeta {
        val result = postgrest.rpc(
            function = RPC_GET_ANIME_TMDB_META,
            parameters = TmdbMetadataRpcParams(animeId = animeId),
        )
        // The raw JSON is kept next to the parsed metadata, so callers get both forms from one RPC
        // call.
        return RemoteAnimeTmdbMeta(
            rawJson = result.data,
            metadata = parser.parseTmdbMetadata(result.data),
        )
    }

    override suspend fun fetchPublicDetail(animeId: Long): RemoteAnimeDetailPublic? {
        val result = postgrest.rpc(
            function = RPC_GET_ANIME_DETAIL,
            parameters = AnimeDetailRpcParams(animeId = animeId.toInt()),
        )

        return parser.parseAnimeDetail(result.data, null, false)
    }

    override suspend fun fetchRelatedComics(animeId: Long): List<RelatedComic> {
        val result = postgrest.from(TABLE_ANIME_RELATED_COMICS).select(
            columns = RELATED_COMIC_COLUMNS,
        ) {
            // No order or limit is set, so every related row for the anime is returned in server
            // order.
            filter { eq("anime_id", animeId) }
        }
        return parser.parseRelatedComics(result.data)
    }

    private companion object {
        const val TABLE_ANIME_FAVORITES = "anime_favorites"
        const val TABLE_PLAY_PROGRESS = "play_progress"
        const val TABLE_ANIME_RELATED_COMICS = "anime_related_comics"
        const val RPC_GET_ANIME_TMDB_META = "get_anime_tmdb_meta"
        const val RPC_GET_ANIME_DETAIL = "get_anime_detail"
        const val RPC_CAN_ACCESS_SAGE = "can_access_sage"
        val RELATED_COMIC_COLUMNS = Columns.list(
            "comic_id",
            "title",
            "slug",
            "cover_url",
            "latest_chapter_title",
            "latest_chapter_updated_at",
            "is_finished",
            "relation_type",
            "source_work_bangumi_id",
        )
        val FAVORITE_COLUMNS = Columns.list("status", "created_at")
        val PROGRESS_COLUMNS = Columns.list(
            "episode_id",
            "position_ms",
            "duration_ms",
            "last_player_code",
            "last_played_at",
        )
    }
}
