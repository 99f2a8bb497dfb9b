package com.obnetor.xfdm.feature

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.database.XfdmDatabase
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.data.local.snapshot.RoomRemoteSnapshotLocalDataSource
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemoryCodeVerifierCache
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import org.robolectric.Shadows.shadowOf

/**
 * The replacement backend (stubs/server, started by stubs/server/run) reached the way the app
 * reaches it: its URL and key come from the xfdm.supabase.* properties Surefire sets.
 */
object BrowseBackend {
    val client: SupabaseClient by lazy {
        createSupabaseClient(System.getProperty("xfdm.supabase.url")!!, System.getProperty("xfdm.supabase.key")!!) {
            install(Auth) {
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
                alwaysAutoRefresh = false
                autoLoadFromStorage = false
            }
            install(Postgrest)
        }
    }
    val postgrest get() = client.postgrest
    val reporter = NoOpBridge

    fun database(): XfdmDatabase =
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), XfdmDatabase::class.java)
            .allowMainThreadQueries().build()

    fun snapshots(db: XfdmDatabase) = RemoteSnapshotStore(RoomRemoteSnapshotLocalDataSource(db.remoteSnapshotDao))

    /** Runs the main looper until [done] holds (view models work on the main dispatcher). */
    fun <T> await(read: () -> T, timeoutMillis: Long = 10_000, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val value = read()
            if (done(value)) return value
            check(System.currentTimeMillis() < deadline) { "timed out; last value: $value" }
            Thread.sleep(20)
        }
    }
}
