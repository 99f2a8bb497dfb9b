/*
 * Loads a series into SeriesDetailViewModel through the real series repository and Supabase data
 * source, then asks it to play the first season. The title and season ids are checked from the
 * content state. The play request comes back as a one-shot effect, so a collector must be
 * listening before the call that emits it.
 */
package com.obnetor.xfdm.feature.series

import app.cast.usecase.ObserveAnimeDetailUseCase
import com.obnetor.xfdm.data.repository.series.SeriesRepositoryImpl
import com.obnetor.xfdm.data.supabase.series.SeriesResponseParser
import com.obnetor.xfdm.data.supabase.series.SupabaseSeriesRemoteDataSource
import com.obnetor.xfdm.feature.BrowseBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import seriesdetail.GetSeriesDetailUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SeriesDetailViewModelTest {
    @Test
    fun showsTheSeriesSeasonsAndPlaysTheFirstSeason() {
        val db = BrowseBackend.database()
        // Series data comes from the remote repository, while the anime-detail use case reads
        // through the detail repository backed by this test's database.
        val viewModel = SeriesDetailViewModel(
            GetSeriesDetailUseCase(SeriesRepositoryImpl(SupabaseSeriesRemoteDataSource(BrowseBackend.postgrest, SeriesResponseParser()), BrowseBackend.reporter)),
            ObserveAnimeDetailUseCase(BrowseBackend.detailRepository(db)),
        )
        viewModel.loadSeries(1)
        // Any state other than Loading ends the wait; a non-Content state then fails at the cast.
        val content = BrowseBackend.await({ viewModel.uiState.value }) { it !is SeriesUiState.Loading } as SeriesUiState.Content
        assertEquals("星海旅人", content.detail.series.title)
        // The seasons must come in id order 1 then 2, so the first season is anime 1.
        assertEquals(listOf(1L, 2L), content.detail.seasons.map { it.id })
        var effect: SeriesEffect? = null
        // The collector is started before playFirstSeason so the effect is not missed; first()
        // takes one effect and then ends the coroutine.
        CoroutineScope(Dispatchers.Main).launch { effect = viewModel.effects.first() }
        viewModel.playFirstSeason()
        // Waits until the collector has stored an effect; any effect other than Play fails at the
        // cast.
        val play = BrowseBackend.await({ effect }) { it != null } as SeriesEffect.Play
        assertEquals(1L, play.animeId)
        // The play target is episode 101 of the first season.
        assertEquals(101L, play.target.episodeId)
        db.close()
    }
}
