/*
 * Robolectric test of RoomSearchHistoryLocalDataSource over an in-memory XfdmDatabase, with
 * main-thread queries allowed so the DAO can be called directly. Queries are saved with a
 * timestamp, trimmed, and deduplicated by moving a repeat to the top. Only the ten newest rows are
 * kept, and the test then deletes one query and clears the rest.
 */
package com.obnetor.xfdm.data.local.search

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.database.XfdmDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RoomSearchHistoryLocalDataSourceTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), XfdmDatabase::class.java)
        .allowMainThreadQueries().build()
    private val history = RoomSearchHistoryLocalDataSource(db.searchHistoryDao)

    @After
    fun close() = db.close()

    private suspend fun queries() = history.observeSearchHistory().first().map { it.query }

    @Test
    fun keepsTheTenNewestTrimmedQueriesAndClears() = runBlocking {
        (1..12).forEach { history.saveSearchQuery(" q$it ", it.toLong()) }
        // A query that is blank after trimming is not stored: with timestamp 99 it would otherwise
        // sit just below q5.
        history.saveSearchQuery("   ", 99)
        // a repeated query moves to the top instead of adding a row
        history.saveSearchQuery("q5", 100)
        // Newest first: q5 at timestamp 100 leads, then q12 down to q3, and the oldest two, q1 and
        // q2, are gone.
        assertEquals(listOf("q5", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), queries())
        // Asking the DAO for up to 100 rows still returns 10, so the extra rows are deleted rather
        // than just hidden by a limit.
        assertEquals(10, db.searchHistoryDao.observeRecent(100).first().size)
        // " q12" removes the stored "q12", so delete trims its argument as save does.
        history.deleteSearchQuery(" q12")
        assertEquals(9, queries().size)
        history.clearSearchHistory()
        assertEquals(emptyList<String>(), queries())
    }
}
