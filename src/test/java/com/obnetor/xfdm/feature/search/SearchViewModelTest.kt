/*
 * Drives SearchViewModel over a real search repository: Supabase for results and suggestions, Room
 * for history. One test walks the whole flow in order: random recommendations, suggestions while
 * typing, a submitted search recorded in history, and a hidden title that is hinted only until the
 * user is signed in. It then clears the history. The other test checks that editing the query
 * right after a submit drops the submitted search. Every step polls the state until a condition
 * holds, then asserts on that snapshot.
 */
package com.obnetor.xfdm.feature.search

import com.obnetor.xfdm.core.database.XfdmDatabase
import com.obnetor.xfdm.data.local.search.RoomSearchHistoryLocalDataSource
import com.obnetor.xfdm.data.repository.search.SearchRepositoryImpl
import com.obnetor.xfdm.data.supabase.search.SearchResponseParser
import com.obnetor.xfdm.data.supabase.search.SupabaseSearchRemoteDataSource
import com.obnetor.xfdm.feature.BrowseBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase.FetchNotificationsUseCase
import usecase.GetPagedNotificationsUseCase
import usecase.HasUnreadUseCase
import usecase.ObserveNotificationsUseCase
import usecase.SearchNotificationsUseCase
import usecase.SearchPagedUseCase
import usecase.SubmitTextUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchViewModelTest {
    @Test
    fun suggestsSearchesRecordsHistoryAndClearsIt() {
        val db = BrowseBackend.database()
        val viewModel = searchViewModel(db)
        // The lambda reads the view model's current state on each poll, so every await sees the
        // latest value.
        val state = { viewModel.uiState.value }
        // Random recommendations load on their own when the view model starts, so they are awaited
        // before the first query.
        assertTrue(BrowseBackend.await(state) { !it.isRandomLoading }.randomRecommendations.isNotEmpty())

        viewModel.onQueryChanged("星海")
        val suggested = BrowseBackend.await(state) { it.suggestions.isNotEmpty() }
        // Every suggestion must contain the typed text, not just the first one.
        assertTrue(suggested.suggestions.all { "星海" in it.title })

        // The surrounding spaces are trimmed: the history below records the bare query.
        viewModel.submitSearch(" 星海 ")
        // All three conditions are awaited together, so the assertions below see the results and
        // the recorded history in one snapshot.
        val searched = BrowseBackend.await(state) { it.committedQuery != null && !it.isSearching && it.history.isNotEmpty() }
        assertEquals(setOf("星海旅人", "星海旅人 第二季"), searched.results.map { it.title }.toSet())
        // The total equals the two titles listed, so nothing beyond them matched.
        assertEquals(2L, searched.resultTotal)
        assertEquals(listOf("星海"), searched.history.map { it.query })

        // a hidden (sage) title is hinted without being listed
        viewModel.submitSearch("深夜")
        // Waiting for the new committed query keeps the previous search's finished state from
        // passing.
        val gated = BrowseBackend.await(state) { it.committedQuery == "深夜" && !it.isSearching }
        assertTrue(gated.hasGatedMatch)
        assertTrue(gated.results.isEmpty())
        // a user who passed the comprehensive exam gets the title listed, and no hint
        BrowseBackend.signIn()
        try {
            viewModel.submitSearch("深夜")
            val open = BrowseBackend.await(state) { !it.isSearching && it.results.isNotEmpty() }
            assertEquals(listOf("深夜食堂物语"), open.results.map { it.title })
            assertFalse(open.hasGatedMatch)
        } finally {
            BrowseBackend.signIn(false)
        }

        viewModel.clearHistory()
        // Clearing history must both empty it and set the confirmation toast in the same state.
        assertEquals("已清空搜索历史", BrowseBackend.await(state) { it.history.isEmpty() }.toastMessage)
        db.close()
    }

    @Test
    fun editingAfterSubmitDropsTheOldSearch() {
        val db = BrowseBackend.database()
        val viewModel = searchViewModel(db)
        // The edit follows the submit with no wait, so the submitted search may still be running
        // when the query changes.
        viewModel.submitSearch("星海")
        viewModel.onQueryChanged("星海旅人")
        // the results of the submitted query must not land under the edited text
        val edited = BrowseBackend.await({ viewModel.uiState.value }) { !it.isSearching && it.suggestions.isNotEmpty() }
        // A null committed query shows the edit replaced the submitted search instead of keeping
        // it.
        assertEquals(null, edited.committedQuery)
        assertTrue(edited.results.isEmpty())
        db.close()
    }

    /**
     * One repository serves all seven use cases, and one parser serves both the remote data source
     * and the repository; history goes to the given database's search-history DAO.
     */
    private fun searchViewModel(db: XfdmDatabase): SearchViewModel {
        val parser = SearchResponseParser()
        val repository = SearchRepositoryImpl(SupabaseSearchRemoteDataSource(BrowseBackend.postgrest, parser),
            RoomSearchHistoryLocalDataSource(db.searchHistoryDao), parser, BrowseBackend.snapshots(db), BrowseBackend.reporter)
        return SearchViewModel(SearchNotificationsUseCase(repository), HasUnreadUseCase(repository), SearchPagedUseCase(repository),
            GetPagedNotificationsUseCase(repository), ObserveNotificationsUseCase(repository), SubmitTextUseCase(repository),
            FetchNotificationsUseCase(repository))
    }
}
