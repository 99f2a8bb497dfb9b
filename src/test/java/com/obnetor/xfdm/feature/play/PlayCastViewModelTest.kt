package com.obnetor.xfdm.feature.play

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import app.cast.session.CastMediaMetadata
import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.cast.DlnaCastClient
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.repository.cast.CastRepositoryImpl
import com.obnetor.xfdm.feature.BrowseBackend
import usecase.*
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackRequestFactory
import com.obnetor.xfdm.data.supabase.play.PlaybackResponseParser
import com.obnetor.xfdm.data.supabase.play.SupabasePlaybackRemoteDataSource
import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * P10: the play page's cast view model, over the stores and repository the app's Hilt module joins (playback
 * function of the replacement backend, DLNA client), discovers the UPnP renderer stand-in (stubs/renderer, started here on loopback; the xfdm.ssdp.target
 * setting points discovery at it), then plays (the server's https media URL), pauses, seeks and resumes an episode on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayCastViewModelTest {
    private val renderer = ProcessBuilder("python3", "stubs/renderer/renderer.py", "0", "Loopback TV").start()
    private val ports = renderer.inputStream.bufferedReader().readLine().split(' ').drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }

    @After
    fun stopStandIns() {
        renderer.destroy()
    }

    companion object {
        /** The cast view model over the stores and repository the app's Hilt module joins, over [client]. */
        fun castViewModel(client: SupabaseClient, context: Context): PlayCastViewModel {
            val noClientSession = object : StatusSource {
                override suspend fun fetchStatus(forceRefresh: Boolean) = ClientTrustState.NotEstablished
            }
            val repository = CastRepositoryImpl(
                SupabasePlaybackRemoteDataSource(client, client.postgrest, PlaybackResponseParser(), AndroidPlaybackRequestFactory(), HttpClient(OkHttp)),
                noClientSession,
                DlnaCastClient(context),
            )
            return PlayCastViewModel(CastDeviceStore(repository), CastSessionStore(repository), StartCastDiscovery(repository),
                StopCastDiscovery(repository), CastToDevice(repository), PauseCast(repository), ResumeCast(repository),
                SeekCast(repository), StopCast(repository), ReleaseCastClient(repository))
        }
    }

    private fun rendererState(): String = URL("http://127.0.0.1:${ports["http"]}/state").readText()

    @Test
    fun discoversTheRendererAndDrivesItsTransport() {
        System.setProperty("xfdm.ssdp.target", "127.0.0.1:${ports["ssdp"]}")
        // the host has no Wi-Fi network to bind to: discovery and control go over plain loopback sockets
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val model = castViewModel(BrowseBackend.client, context)
        fun state(until: (PlayCastUiState) -> Boolean) = BrowseBackend.await({ model.uiState.value }, done = until)

        model.load(101L, CastMediaMetadata("纸飞机的夏天", "第1集", null), 0L, 0L)
        model.openPicker()
        val device = state { it.devices.isNotEmpty() }.devices.single()
        assertEquals("Loopback TV", device.name)

        model.connect(device.id, false)
        val playing = state { it.connected && it.playback == CastPlaybackStatus.Playing }
        assertEquals("Loopback TV", playing.deviceName)
        assertTrue(rendererState().contains("\"transport\": \"PLAYING\""))
        assertTrue(rendererState().contains("\"uri\": \"https://127.0.0.1:"))

        model.pause()
        state { it.playback == CastPlaybackStatus.Paused }
        assertTrue(rendererState().contains("\"transport\": \"PAUSED_PLAYBACK\""))

        model.seek(90_000L)
        BrowseBackend.await({ rendererState() }) { it.contains("\"position_ms\": 90000") }
        model.resume()
        state { it.playback == CastPlaybackStatus.Playing && it.positionMs >= 90_000L }

        model.stop()
        state { !it.connected }
        assertTrue(rendererState().contains("\"transport\": \"STOPPED\""))
    }
}
