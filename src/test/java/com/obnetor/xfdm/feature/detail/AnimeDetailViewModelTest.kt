/*
 * Drives the detail view model against the test backend, wired as the app wires it. The seeded
 * user is signed in and given play progress first, so the detail can show it. Each step calls the
 * view model, then waits on its state flow until a fresh, non-cached payload for the expected
 * anime arrives. Progress is deleted and the database closed at the end, so the next run starts
 * from the same server state.
 */
package com.obnetor.xfdm.feature.detail

import app.cast.usecase.RefreshAnimeDetailUseCase
import app.cast.usecase.ObserveAnimeDetailUseCase
import app.session.LoginIdentifier
import com.obnetor.xfdm.data.local.detail.RoomAnimeDetailLocalDataSource
import com.obnetor.xfdm.data.local.download.OfflineAnimeArtwork
import com.obnetor.xfdm.data.local.download.OfflineDownloadRowLoader
import com.obnetor.xfdm.data.repository.detail.AnimeDetailRepositoryImpl
import com.obnetor.xfdm.data.supabase.detail.AnimeDetailParser
import com.obnetor.xfdm.data.supabase.detail.SupabaseAnimeDetailRemoteDataSource
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.usecase.profile.UpdateFavoriteUseCase
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.feature.profile.AccountBackend
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnimeDetailViewModelTest {
    @Test
    fun showsEpisodesSourcesRelatedTmdbAndProgressAndTogglesTheFavourite() {
        // Provides the client, the user and profile repositories, the database and the reporter
        // used below.
        val backend = AccountBackend()
        runBlocking {
            backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234")
            // Stores progress on episode 102 at 60,000 ms of 1,440,000, that is one minute into a
            // 24-minute episode.
            backend.postgrest.rpc("set_play_progress", buildJsonObject {
                put("p_episode_id", 102); put("p_position_ms", 60_000); put("p_duration_ms", 1_440_000)
            })
        }
        val parser = AnimeDetailParser()
        val repository = AnimeDetailRepositoryImpl(
            SupabaseAnimeDetailRemoteDataSource(backend.client, backend.postgrest, parser),
            RoomAnimeDetailLocalDataSource(backend.db.animeDetailCacheDao), parser,
            object : OfflineDownloadRowLoader {
                override suspend fun loadByRowId(rowId: Long): OfflineAnimeArtwork? = null
            },
            backend.reporter,
        )
        val viewModel = AnimeDetailViewModel(ObserveAnimeDetailUseCase(repository), RefreshAnimeDetailUseCase(repository), UpdateFavoriteUseCase(backend.profiles),
            ObserveSessionUseCase(backend.users))
        // Matches only network content for the given anime, so a cached emission or the previous
        // anime's state is skipped.
        val content = { id: Long -> { s: AnimeDetailUiState -> s is AnimeDetailUiState.Content && s.payload.anime.id == id && !s.payload.isFromCache } }
        try {
            viewModel.load(1)
            val payload = (BrowseBackend.await({ viewModel.uiState.value }, done = content(1)) as AnimeDetailUiState.Content).payload
            // Three distinct episodes come back, in order.
            assertEquals(listOf(101L, 102L, 103L), payload.distinctEpisodes.map { it.episodeId })
            assertTrue(payload.sources.isNotEmpty() && payload.relatedComics.isNotEmpty() && payload.tmdbMetadata != null)
            assertEquals(102L, payload.progress?.episodeId)
            // The stored progress also picks the episode that playback resumes.
            assertEquals(102L, payload.playbackTarget?.episodeId)
            assertEquals(FavoriteStatus.Watched, payload.favoriteStatus)
            assertTrue(viewModel.isFavorite.value)

            // Clears the favourite, waits for the flag to drop, then refreshes. This shows the
            // server itself now returns no status.
            viewModel.setFavoriteStatus(null)
            BrowseBackend.await({ viewModel.isFavorite.value }) { !it }
            viewModel.refresh()
            val removed = BrowseBackend.await({ viewModel.uiState.value }) { (it as? AnimeDetailUiState.Content)?.isRefreshing == false }
            assertEquals(null, (removed as AnimeDetailUiState.Content).payload.favoriteStatus)
            // Restores the seeded Watched status, so later runs find it again.
            viewModel.setFavoriteStatus(FavoriteStatus.Watched)
            BrowseBackend.await({ viewModel.isFavorite.value }) { it }

            // another season replaces the shown one once it has loaded
            viewModel.switchSeason(2)
            // The wait ends only when anime 2's content has replaced the shown one.
            val second = BrowseBackend.await({ viewModel.uiState.value }, done = content(2)) as AnimeDetailUiState.Content
            // Once the switch has finished, no target id is left pending.
            assertEquals(null, second.switchingToAnimeId)
            assertFalse(second.payload.distinctEpisodes.isEmpty())

            // related anime: the published titles sharing a tag, outside the shown one's series
            viewModel.load(3)
            val related = (BrowseBackend.await({ viewModel.uiState.value }, done = content(3)) as AnimeDetailUiState.Content).payload.related
            // Exactly these two titles are expected, in this order.
            assertEquals(listOf("机械猫咪事务所", "雨后森林"), related.map { it.title })
        } finally {
            // Runs even when an assertion fails, removing the progress set at the start and
            // closing the database.
            runBlocking { backend.postgrest.rpc("delete_play_progress", buildJsonObject { put("p_anime_id", 1) }) }
            backend.db.close()
        }
    }
}
