/*
 * Checks the home feed end to end against the test backend. A HomeViewModel built on
 * HomeRepositoryImpl with the live remote source must leave Loading with fresh content. A refresh
 * must show a series card under its series id. Finally, a repository whose remote always throws
 * must fall back to the Room cache. All three parts share one cache database, so their order
 * matters: the offline part reads the feed the first load stored.
 */
package com.obnetor.xfdm.feature.home

import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.data.local.home.RoomHomeLocalDataSource
import com.obnetor.xfdm.data.repository.home.HomeRepositoryImpl
import com.obnetor.xfdm.data.supabase.home.HomeFeedParser
import com.obnetor.xfdm.data.supabase.home.HomeRepository
import com.obnetor.xfdm.data.supabase.home.RemoteHomeFeed
import com.obnetor.xfdm.data.supabase.home.SupabaseHomeRemoteDataSource
import com.obnetor.xfdm.domain.repository.FeedLoadResult
import com.obnetor.xfdm.feature.BrowseBackend
import homefeed.ObserveHomeFeedUseCase
import homefeed.RefreshHomeFeedUseCase
import java.io.IOException
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeViewModelTest {
    @Test
    fun showsTheHomeSectionsAndFallsBackToTheCachedFeed() {
        // The same database backs both the online and the offline repositories.
        val db = BrowseBackend.database()
        val parser = HomeFeedParser()
        val local = RoomHomeLocalDataSource(db.homeFeedCacheDao)
        val repository = HomeRepositoryImpl(SupabaseHomeRemoteDataSource(BrowseBackend.postgrest, parser), local, parser, BrowseBackend.reporter)
        // The four trailing lambdas return empty lists or flows, leaving only the two feed use
        // cases live.
        val viewModel = HomeViewModel(ObserveHomeFeedUseCase(repository), RefreshHomeFeedUseCase(repository),
            { emptyList() }, { emptyList() }, { emptyFlow() }, { emptyFlow() })
        // Polls until the state is no longer Loading. The cast fails the test if it ended in
        // anything but Content.
        val content = BrowseBackend.await({ viewModel.uiState.value }) { it !is HomeContentState.Loading } as HomeContentState.Content
        assertTrue(content.feed.recommended.any { it.title == "星海旅人" })
        assertTrue(content.feed.recentlyNew.isNotEmpty() && content.feed.ads.homeCarousel.isNotEmpty())
        assertEquals(false, content.feed.isFromCache)
        // a 高分系列 card carries its series' id (the series page opens with it), not its first season's
        ReplacementDb.query("insert into anime_series (id, title) values (5, '纸飞机'); update animes set series_id = 5 where id = 3")
        try {
            // Calls the repository directly, so the refreshed list is read without waiting on UI
            // state.
            val series = runBlocking { repository.refreshHomeFeed() as FeedLoadResult.Content }.feed.seriesRating
            assertEquals(listOf(1L, 5L), series.map { it.anime.id })
        } finally {
            ReplacementDb.query("update animes set series_id = null where id = 3; delete from anime_series where id = 5")
        }

        // With the server unreachable the saved feed is shown first, then again with the notice.
        val offline = HomeRepositoryImpl(object : HomeRepository {
            override suspend fun fetchHomeFeed(sectionLimit: Int): RemoteHomeFeed = throw IOException("offline")
        }, local, parser, BrowseBackend.reporter)
        // toList returns only because the offline flow completes after its emissions, and every
        // emission must be Content.
        val results = runBlocking { offline.observeHomeFeed().toList() }.map { it as FeedLoadResult.Content }
        assertEquals(listOf(null, "网络暂时不可用，已显示缓存内容"), results.map { it.notice })
        // Both emissions must carry the same recommended list the online load produced, which
        // shows the cache holds that load's feed.
        assertTrue(results.all { it.feed.isFromCache && it.feed.recommended == content.feed.recommended })
        db.close()
    }
}
