/*
 * Robolectric tests of RemoteSnapshotStore over an in-memory XfdmDatabase, with a clock lambda
 * that reads the mutable now so tests can move time forward. The read helper calls readThrough
 * with a fetch that returns the value both plain and quoted as JSON, or throws IOException when
 * fail is set. Its decode strips the quotes. Together the tests cover fresh, stale and failed
 * reads and the pruning of old snapshots.
 */
package com.obnetor.xfdm.data.repository.snapshot

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.remote.RemotePayload
import com.obnetor.xfdm.core.database.XfdmDatabase
import com.obnetor.xfdm.data.local.snapshot.RoomRemoteSnapshotLocalDataSource
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteSnapshotStoreTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), XfdmDatabase::class.java)
        .allowMainThreadQueries().build()
    private var now = 1_000_000_000L
    private val store = RemoteSnapshotStore(RoomRemoteSnapshotLocalDataSource(db.remoteSnapshotDao)) { now }
    private val day = 86_400_000L

    @After
    fun close() = db.close()

    private suspend fun read(key: String, version: Int = 1, fail: Boolean = false, value: String = "v") =
        store.readThrough(key, version, fetch = {
            if (fail) throw IOException("offline") else RemotePayload(value, "\"$value\"")
        }, decode = { raw, _ -> raw.trim('"') })

    @Test
    fun failedFetchFallsBackToTheCachedSnapshotWhileItIsFreshEnough() = runBlocking {
        // A successful fetch returns Fresh and stores the snapshot with fetch time now.
        assertEquals(SnapshotResult.Fresh("a"), read("k", value = "a"))
        now += day
        // One day later the fetch fails, so the stored snapshot is served as Stale.
        val stale = read("k", fail = true) as SnapshotResult.Stale
        assertEquals("a", stale.value)
        assertEquals(now - day, stale.fetchedAtEpochMillis)
        // another schema version is not decoded, and a snapshot older than 7 days is not served
        assertTrue(read("k", version = 2, fail = true) is SnapshotResult.Failed)
        // Now eight days after the fetch, past the seven-day limit for serving a stale snapshot.
        now += 7 * day
        assertTrue(read("k", fail = true) is SnapshotResult.Failed)
    }

    @Test
    fun savingPrunesSnapshotsOlderThanFourteenDays() = runBlocking {
        // Stored with fetch time 1_000_000_000.
        read("old")
        now += 15 * day
        // Fifteen days on, saving another snapshot removes any snapshot more than fourteen days
        // old.
        read("new")
        assertNull(db.remoteSnapshotDao.getByKey("old"))
        // payloadJson keeps the raw text from the fetch, quotes included.
        assertEquals("\"v\"", db.remoteSnapshotDao.getByKey("new")?.payloadJson)
    }
}
