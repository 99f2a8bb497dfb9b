/*
 * Drives CategoryViewModel over the BrowseBackend replacement backend, with the real repository
 * and use cases wired by hand. The test selects a tag, switches to recently updated mode, then
 * signs in and opens the sage area, waiting for each settled state before it checks titles.
 */
package com.obnetor.xfdm.feature.discover

import com.obnetor.xfdm.data.repository.discover.DiscoverRepositoryImpl
import com.obnetor.xfdm.data.supabase.discover.DiscoverResponseParser
import com.obnetor.xfdm.data.supabase.discover.SupabaseDiscoverRemoteDataSource
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverFeedUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverItemsUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverSectionUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import discover.AudioUpload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CategoryViewModelTest {
    @Test
    fun listsByTagRecentlyUpdatedAndSageArea() {
        val db = BrowseBackend.database()
        val parser = DiscoverResponseParser()
        val repository = DiscoverRepositoryImpl(SupabaseDiscoverRemoteDataSource(BrowseBackend.postgrest, parser), parser,
            BrowseBackend.snapshots(db), BrowseBackend.reporter)
        val viewModel = CategoryViewModel(GetDiscoverItemsUseCase(repository), GetDiscoverSectionUseCase(repository), GetDiscoverFeedUseCase(repository))
        // Waiting also ends on an error, so a failed load stops the wait and then fails the title
        // assertions below instead of waiting on.
        val done = { s: CategoryUiState -> !s.isLoading && (s.items.isNotEmpty() || s.errorMessage != null) }

        viewModel.selectTag("治愈")
        val byTag = BrowseBackend.await({ viewModel.uiState.value }, done = done)
        assertEquals(setOf("纸飞机的夏天", "雨后森林"), byTag.items.map { it.title }.toSet())
        assertTrue(byTag.items.all { "治愈" in it.metaTags })

        viewModel.refreshRecentlyUpdated(AudioUpload(days = 7, pageSize = 60))
        // The mode flag is needed because the tag result still in uiState already satisfies done;
        // without the flag the earlier state could be returned.
        val recent = BrowseBackend.await({ viewModel.uiState.value }) { it.isRecentlyUpdatedMode && done(it) }
        assertTrue(recent.items.any { it.title == "星海旅人 第二季" })

        // the sage area lists only for a user who passed the comprehensive exam
        BrowseBackend.signIn()
        // The finally block resets the sign-in and closes the database even when an assertion
        // fails, so the signed-in user does not carry over into later tests that share
        // BrowseBackend.
        try {
            viewModel.refreshSage()
            val sage = BrowseBackend.await({ viewModel.uiState.value }) { it.isSageMode && done(it) }
            // Comparing lists checks that exactly one item is listed, not only that it is present.
            assertEquals(listOf("深夜食堂物语"), sage.items.map { it.title })
        } finally {
            BrowseBackend.signIn(false)
            db.close()
        }
    }
}
