package com.obnetor.xfdm.feature.play.watchtogether

import app.clienttrust.ClientTrustState
import app.valralia.RoomAction
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.repository.watchtogether.WatchTogetherDeviceInstance
import com.obnetor.xfdm.data.repository.watchtogether.WatchTogetherRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.watchtogether.SupabaseValraLiaChatRealtimeGateway
import com.obnetor.xfdm.data.supabase.watchtogether.SupabaseValraLiaRealtimeGateway
import com.obnetor.xfdm.data.supabase.watchtogether.SupabaseWatchTogetherRemoteDataSource
import com.obnetor.xfdm.data.supabase.watchtogether.ValraLiaChannelDriver
import com.obnetor.xfdm.data.supabase.watchtogether.ValraLiaChatChannelDriver
import com.obnetor.xfdm.data.supabase.watchtogether.WatchTogetherRequestEncoder
import com.obnetor.xfdm.data.supabase.watchtogether.WatchTogetherResponseParser
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.feature.BrowseBackend
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * P11/P12 as far as the hidden strings let them go: the room view model, with the repository, remote source and
 * parser the app joins, sends create and join to the replacement server's watch-together function, which opens the
 * room and seats the second member; every answer is then read as InvalidResponse (so the create's result is unknown), because the parser's success key
 * (and its id and invite-code patterns) are blank literals in the first commit, so neither member enters the room and
 * the invite card stays unavailable: the code fails closed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchTogetherViewModelTest {
    private class Member(email: String, password: String) {
        val client = createSupabaseClient(System.getProperty("xfdm.supabase.url")!!, System.getProperty("xfdm.supabase.key")!!) {
            install(Auth) { sessionManager = MemorySessionManager(); autoLoadFromStorage = false; alwaysAutoRefresh = false }
        }.also { runBlocking { it.auth.signInWith(Email) { this.email = email; this.password = password } } }
        val repository = repository(client)
        val viewModel = viewModel(repository)
        val userId: String = client.auth.currentUserOrNull()!!.id
    }

    companion object {
        /** The room repository as the app's Hilt module joins it, over [client]. */
        fun repository(client: SupabaseClient): WatchTogetherRepositoryImpl {
            val parser = WatchTogetherResponseParser(AvatarPublicUrlResolver(client))
            return WatchTogetherRepositoryImpl(
                SupabaseWatchTogetherRemoteDataSource(client, HttpClient(OkHttp), WatchTogetherRequestEncoder(), parser),
                ValraLiaChannelDriver(SupabaseValraLiaRealtimeGateway(client), parser),
                ValraLiaChatChannelDriver(SupabaseValraLiaChatRealtimeGateway(client), parser),
                object : StatusSource {
                    override suspend fun fetchStatus(forceRefresh: Boolean) = ClientTrustState.NotEstablished
                },
                WatchTogetherDeviceInstance(),
            )
        }

        fun viewModel(repository: WatchTogetherRepositoryImpl) =
            WatchTogetherViewModel(repository, { System.nanoTime() / 1_000_000 }, emptyFlow<Any>(), emptyFlow<Any>(), flowOf(true))
    }

    private val host = Member("demo@xfdm.local", "demo1234")
    private var roomId = ""

    @After
    fun closeTheRoom() = runBlocking<Unit> {
        if (roomId.isNotEmpty()) host.repository.subscribe(RoomAction.CloseAction(roomId))
    }

    @Test
    fun createAndJoinReachTheServerAndTheAnswersFailClosed() {
        host.viewModel.create(101L)
        val created = BrowseBackend.await({ host.viewModel.uiState.value }) { it.pending == null && it.notice != null }
        // the answer is unreadable, so the view model cannot tell whether the room was made (no room id to recover)
        assertEquals(ValraLiaEffect.CreateUnknown, created.notice)
        assertNull(created.room)
        // the server opened the room for the host, on episode 101
        val (room, code, episode) = ReplacementDb.query(
            "select w.room_id || ' ' || w.invite_code || ' ' || s.episode_id from watch_rooms w join watch_room_snapshots s using (room_id) " +
                "where w.host_user_id = '${host.userId}' and s.status = 'open'",
        ).single().split(' ')
        roomId = room
        assertEquals("101", episode)

        val guest = Member("mika@xfdm.local", "mika1234")
        guest.viewModel.join(code)
        val joined = BrowseBackend.await({ guest.viewModel.uiState.value }) { it.pending == null && it.notice != null }
        assertEquals(ValraLiaEffect.Failed(WatchTogetherError.InvalidResponse, null), joined.notice)
        assertEquals(2, ReplacementDb.count("select count(*) from watch_room_members where room_id = '$room' and left_at is null"))

        val preview = ValraLiaInvitePreviewViewModel(guest.repository, app.cast.usecase.ObserveAnimeDetailUseCase(BrowseBackend.detailRepository(BrowseBackend.database())))
        preview.previewInvite(code)
        BrowseBackend.await({ preview.previewState.value }) { it == WatchInvitePreviewState.UnavailableState }
    }
}
