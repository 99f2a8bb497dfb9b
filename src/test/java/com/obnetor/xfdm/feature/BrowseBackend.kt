package com.obnetor.xfdm.feature

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.database.XfdmDatabase
import app.cast.usecase.ObserveAnimeDetailUseCase
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.data.local.detail.RoomAnimeDetailLocalDataSource
import com.obnetor.xfdm.data.local.download.OfflineAnimeArtwork
import com.obnetor.xfdm.data.local.download.OfflineDownloadRowLoader
import com.obnetor.xfdm.data.repository.detail.AnimeDetailRepositoryImpl
import com.obnetor.xfdm.data.supabase.detail.AnimeDetailParser
import com.obnetor.xfdm.data.supabase.detail.SupabaseAnimeDetailRemoteDataSource
import com.obnetor.xfdm.data.local.snapshot.RoomRemoteSnapshotLocalDataSource
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemoryCodeVerifierCache
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.time.Duration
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

    /** Signs the seeded demo user in (both exams passed, so the sage area is open) or out. */
    fun signIn(signedIn: Boolean = true) = runBlocking {
        if (signedIn) {
            client.auth.signInWith(Email) {
                email = "demo@xfdm.local"
                password = "demo1234"
            }
        } else {
            client.auth.signOut()
        }
    }

    fun database(): XfdmDatabase =
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), XfdmDatabase::class.java)
            .allowMainThreadQueries().build()

    fun snapshots(db: XfdmDatabase) = RemoteSnapshotStore(RoomRemoteSnapshotLocalDataSource(db.remoteSnapshotDao))

    /** The detail repository as the app builds it; no offline downloads exist in these tests. */
    fun detailRepository(db: XfdmDatabase) = AnimeDetailParser().let { parser ->
        AnimeDetailRepositoryImpl(
            SupabaseAnimeDetailRemoteDataSource(client, postgrest, parser), RoomAnimeDetailLocalDataSource(db.animeDetailCacheDao), parser,
            object : OfflineDownloadRowLoader {
                override suspend fun loadByRowId(rowId: Long): OfflineAnimeArtwork? = null
            },
            reporter,
        )
    }

    /** Runs the main looper, its clock included, until [done] holds (view models work on the main dispatcher). */
    fun <T> await(read: () -> T, timeoutMillis: Long = 10_000, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val value = read()
            if (done(value)) return value
            check(System.currentTimeMillis() < deadline) { "timed out; last value: $value" }
            Thread.sleep(20)
        }
    }
}
