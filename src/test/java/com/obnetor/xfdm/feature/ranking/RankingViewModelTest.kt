/*
 * Checks that the ranking screen's view model loads a leaderboard, then reloads it for another
 * kind and type. The view model sits on the real use case, repository and Supabase data source,
 * with snapshots kept in a fresh database. Each step polls the state until loading ends, then
 * checks the ranks, the type filter and the score order.
 */
package com.obnetor.xfdm.feature.ranking

import com.obnetor.xfdm.data.repository.ranking.RankingRepositoryImpl
import com.obnetor.xfdm.data.supabase.ranking.RankingResponseParser
import com.obnetor.xfdm.data.supabase.ranking.SupabaseRankingRemoteDataSource
import com.obnetor.xfdm.domain.model.ranking.RankingKind
import com.obnetor.xfdm.feature.BrowseBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase.GetRankingUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RankingViewModelTest {
    @Test
    fun showsTheLeaderboardOfTheChosenKindAndType() {
        // One parser instance is given to both the remote data source and the repository.
        val parser = RankingResponseParser()
        val db = BrowseBackend.database()
        val viewModel = RankingViewModel(GetRankingUseCase(RankingRepositoryImpl(
            SupabaseRankingRemoteDataSource(BrowseBackend.postgrest, parser), parser, BrowseBackend.snapshots(db), BrowseBackend.reporter)))
        val loaded = BrowseBackend.await({ viewModel.state.value }) { !it.isLoading }
        assertEquals(null, loaded.errorMessage)
        // Ranks must run 1, 2, 3 and so on with no gaps: three items must carry ranks [1, 2, 3].
        assertEquals((1..loaded.items.size).toList(), loaded.items.map { it.rank })
        viewModel.selectKind(RankingKind.Rating)
        val movies = RankingTypeCatalog.filters.first { it.typeId == 2L }
        viewModel.selectType(movies)
        // The wait also requires the chosen type, so the loaded state from the first load cannot
        // pass for the rated one.
        val rated = BrowseBackend.await({ viewModel.state.value }) { !it.isLoading && it.selectedType == movies }
        assertTrue(rated.items.isNotEmpty())
        // An item with a null animeType fails this check, as does any type other than 2.
        assertTrue(rated.items.all { it.animeType?.id == 2L })
        // sortedByDescending is stable, so the lists match only if the scores already never rise
        // from one item to the next.
        assertEquals(rated.items.sortedByDescending { it.score }, rated.items)
        db.close()
    }
}
