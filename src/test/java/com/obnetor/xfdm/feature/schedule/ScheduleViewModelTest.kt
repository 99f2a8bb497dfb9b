/*
 * Covers the weekly schedule at two levels. The first test drives ScheduleViewModel over a real
 * repository, the Supabase data source and a network monitor. It waits for content, then switches
 * weekdays to those the seed stored for two titles. The second test feeds hand-written JSON
 * straight into ScheduleFeedParser and groupAnimeByDay. This checks which section each card lands
 * in and which day group it gets, with no backend involved.
 */
package com.obnetor.xfdm.feature.schedule

import androidx.test.core.app.ApplicationProvider
import app.schedule.ScheduleAnimeCard
import app.schedule.groupAnimeByDay
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.network.CachingDns
import com.obnetor.xfdm.core.network.NetworkPathMonitor
import com.obnetor.xfdm.data.repository.schedule.ScheduleRepositoryImpl
import com.obnetor.xfdm.data.supabase.schedule.ScheduleFeedParser
import com.obnetor.xfdm.data.supabase.schedule.SupabaseScheduleRemoteDataSource
import com.obnetor.xfdm.data.supabase.schedule.currentXfdmWeekday
import com.obnetor.xfdm.domain.model.schedule.ScheduleDayGroup
import com.obnetor.xfdm.feature.BrowseBackend
import network.ObserveNetworkRecoveryUseCase
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase.ObserveScheduleUseCase
import usecase.RefreshScheduleUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScheduleViewModelTest {
    @Test
    fun showsTodaysUpdatesAndSwitchesWeekday() {
        val db = BrowseBackend.database()
        val repository = ScheduleRepositoryImpl(
            SupabaseScheduleRemoteDataSource(BrowseBackend.postgrest, ScheduleFeedParser()), BrowseBackend.snapshots(db), BrowseBackend.reporter)
        // The monitor gets fresh OkHttpClient factories and CachingDns wrappers over system DNS;
        // the view model only uses it through ObserveNetworkRecoveryUseCase.
        val monitor = NetworkPathMonitor(ApplicationProvider.getApplicationContext(), { OkHttpClient() }, { OkHttpClient() },
            CachingDns(Dns.SYSTEM), CachingDns(Dns.SYSTEM))
        val viewModel = ScheduleViewModel(ObserveScheduleUseCase(repository), RefreshScheduleUseCase(repository), ObserveNetworkRecoveryUseCase(monitor))
        // Today's weekday is read before waiting, and the first content must open on that same
        // weekday.
        val today = currentXfdmWeekday()
        // Any state other than Loading ends the wait; an error state then fails at the cast to
        // Content.
        val content = BrowseBackend.await({ viewModel.uiState.value }) { it !is ScheduleUiState.Loading } as ScheduleUiState.Content
        assertEquals(7, content.feed.sections.size)
        assertEquals(today, content.selectedWeekday)
        // the seed updates 星海旅人 第二季 (2) and 机械猫咪事务所 (4) on weekdays counted from the day it ran
        fun seededWeekday(id: Int) = ReplacementDb.query("select update_weekday from animes where id = $id").single().trim().toInt()
        viewModel.selectWeekday(seededWeekday(2))
        // Selecting a weekday updates the state at once here, so it is read without waiting.
        assertTrue((viewModel.uiState.value as ScheduleUiState.Content).selectedSection.items.any { it.title == "星海旅人 第二季" })
        viewModel.selectWeekday(seededWeekday(4))
        val next = viewModel.uiState.value as ScheduleUiState.Content
        // Leaving out title 2 holds only while the seed gives the two titles different weekdays.
        assertTrue(next.selectedSection.items.map { it.title }.let { "机械猫咪事务所" in it && "星海旅人 第二季" !in it })
        db.close()
    }

    @Test
    fun cardsGoToTheirWeekdayAndHiatusOutranksUpdatedToday() {
        // trimMargin strips the leading margin character of the second line; card 3 has weekday 9
        // and card 4 has weekday 0 with a far-future hiatus.
        val animes = """[{"id":1,"title":"a","update_weekday":2},{"id":2,"title":"b","update_weekday":2},
            |{"id":3,"title":"c","update_weekday":9},{"id":4,"title":"d","update_weekday":0,"hiatus_until":"2999-01-01T00:00:00Z"}]""".trimMargin()
        // Cards 2 and 4 are in the updated list, the feed is built for weekday 2 and the fetch
        // time is 0.
        val feed = ScheduleFeedParser().buildSchedule(animes, """[{"id":2},{"id":4}]""", weekday = 2, fetchedAtEpochMillis = 0)
        // Only the first three sections are checked: card 4 goes to section 0, section 1 is empty,
        // and cards 1 and 2 go to section 2 in input order.
        assertEquals(listOf(listOf(4L), emptyList(), listOf(1L, 2L)), feed.sections.take(3).map { s -> s.items.map { it.id } })
        assertTrue(feed.sections[2].isToday)
        val cards: List<ScheduleAnimeCard> = feed.sections.flatMap { it.items }
        // today is 0 here while the feed was built for weekday 2; card 3 (weekday 9) ends up in no
        // group's items.
        val groups = cards.groupAnimeByDay(today = 0)
        // the on-hiatus card 4 was updated today too, but goes to Hiatus; groups keep declaration order
        assertEquals(listOf(ScheduleDayGroup.Updated, ScheduleDayGroup.Pending, ScheduleDayGroup.Hiatus), groups.map { it.group })
        // Card 2 is updated and not on hiatus, so it goes to Updated; card 1 is not updated, so it
        // goes to Pending.
        assertEquals(listOf(listOf(2L), listOf(1L), listOf(4L)), groups.map { g -> g.items.map { it.id } })
    }
}
