/*
 * Drives DiscoverViewModel over the BrowseBackend replacement backend, with the real repository
 * and use cases wired by hand. The first state loads without any call. The test then applies a
 * genre filter, a rating sort and a status filter one after another, waiting for each settled
 * state. It ends by pushing the genre selection past its limit.
 */
package com.obnetor.xfdm.feature.discover

import com.obnetor.xfdm.data.repository.discover.DiscoverRepositoryImpl
import com.obnetor.xfdm.data.supabase.discover.DiscoverResponseParser
import com.obnetor.xfdm.data.supabase.discover.SupabaseDiscoverRemoteDataSource
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverGenreOptionsUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverItemsUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import discover.GenreCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiscoverViewModelTest {
    @Test
    fun filtersByGenreStatusAndSort() {
        val db = BrowseBackend.database()
        val parser = DiscoverResponseParser()
        val repository = DiscoverRepositoryImpl(SupabaseDiscoverRemoteDataSource(BrowseBackend.postgrest, parser), parser,
            BrowseBackend.snapshots(db), BrowseBackend.reporter)
        val viewModel = DiscoverViewModel(GetDiscoverItemsUseCase(repository), GetDiscoverGenreOptionsUseCase(repository))
        // A load error also ends the wait, so a failing backend shows up in the assertions rather
        // than as a stalled wait.
        val loaded = { s: DiscoverUiState -> !s.isInitialLoading && (s.items.isNotEmpty() || s.loadError != null) }
        val all = BrowseBackend.await({ viewModel.state.value }, done = loaded)
        // total equal to the loaded count means the first load already holds every matching item.
        assertEquals(all.total, all.items.size.toLong())
        assertTrue(all.genreOptions.containsAll(GenreCatalog.allGenres()))

        viewModel.toggleGenre("治愈")
        viewModel.setSort(DiscoverSort.Rating)
        // A toggle and a sort can each start a reload, so a state that is merely loaded may still
        // hold unfiltered or unsorted items. The predicate waits for the sort and for every item
        // to carry the tag.
        val healing = BrowseBackend.await({ viewModel.state.value }) { s -> s.query.sort == DiscoverSort.Rating && loaded(s) && s.items.all { "治愈" in it.metaTags } }
        assertEquals(listOf("治愈"), healing.query.genres)
        assertTrue(healing.items.isNotEmpty() && healing.items.all { "治愈" in it.metaTags })
        // A null score counts as 0.0. sortedByDescending is stable, so the list only matches if it
        // is already in descending score order.
        assertEquals(healing.items.sortedByDescending { it.bangumiScore ?: 0.0 }, healing.items)

        viewModel.setStatus(DiscoverStatus.Finished)
        val finished = BrowseBackend.await({ viewModel.state.value }) { it.status == DiscoverStatus.Finished && !it.isInitialLoading }
        assertTrue(finished.items.all { it.isFinished && "治愈" in it.metaTags })
        // a sixth genre is refused with a message
        listOf("热血", "恋爱", "校园", "奇幻", "科幻").forEach(viewModel::toggleGenre)
        // These reads do not wait, so they rely on toggleGenre applying the limit and setting the
        // message at once.
        assertEquals(5, viewModel.state.value.query.genres.size)
        assertEquals("最多选择 5 个标签", viewModel.state.value.message)
        db.close()
    }
}
