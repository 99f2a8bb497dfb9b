package com.obnetor.xfdm.feature.play

import android.net.ConnectivityManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.percentOffset
import androidx.lifecycle.Lifecycle
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.ReplacementDb
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * P10/P11 from the start: MainActivity, the demo user signed in, the play page of 星海旅人 · 小行星带 (search, detail, episode).
 * P10: the chrome's cast button finds the UPnP renderer stand-in (stubs/renderer on loopback; the xfdm.ssdp.target setting
 * points discovery at it); the app going to the background closes the picker; choosing the TV asks the server's playback
 * function for the cast, whose https media URL (the server's TLS port) the renderer is given and plays; the renderer
 * reports no duration, the cast has the page's player's; the remote's pause, progress bar and stop reach it. P11: the
 * page's share action offers the room; create reaches the server's watch-together function, which opens the room on
 * the episode, and the page fails closed on the answer (the parser's success key is hidden).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PlayPageCastRoomTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val renderer = ProcessBuilder("python3", "stubs/renderer/renderer.py", "0", "Loopback TV").start()
    private val ports = renderer.inputStream.bufferedReader().readLine().split(' ').drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(matcher: SemanticsMatcher) = compose.onAllNodes(matcher)[0].performClick()

    private fun rendererState() = URL("http://127.0.0.1:${ports["http"]}/state").readText()

    private fun waitFor(what: String, until: () -> Boolean) = try {
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(250)
            // the update prompt (the server offers a newer version) may come up over any page
            if (shows(hasText("以后再说"))) tap(hasText("以后再说"))
            until()
        }
    } catch (e: Throwable) {
        throw AssertionError("$what: not reached; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    private fun showing(text: String) = waitFor(text) { shows(hasText(text, substring = true)) }

    /** The demo user's open rooms on the server, as "room_id host_device_instance_id episode_id" lines. */
    private fun demoRooms() = ReplacementDb.query(
        "select w.room_id || ' ' || m.device_instance_id || ' ' || s.episode_id from watch_rooms w join watch_room_snapshots s using (room_id) " +
            "join watch_room_members m on m.member_id = s.host_member_id join auth.users u on u.id = w.host_user_id " +
            "where u.email = 'demo@xfdm.local' and s.status = 'open'").joinToString("\n")

    /** Closes the rooms the page made, as its host device (the app's device instance) would. */
    @After
    fun closeRoomsAndRenderer() {
        renderer.destroy()
        val url = System.getProperty("xfdm.supabase.url")!!
        val key = System.getProperty("xfdm.supabase.key")!!
        val client = createSupabaseClient(url, key) {
            install(Auth) { sessionManager = MemorySessionManager(); autoLoadFromStorage = false; alwaysAutoRefresh = false }
        }
        runBlocking { client.auth.signInWith(Email) { email = "demo@xfdm.local"; password = "demo1234" } }
        demoRooms().lines().filter(String::isNotBlank).map { it.split(' ') }.forEach { (room, device) ->
            (URL("$url/functions/v1/android-watch-together").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer ${client.auth.currentAccessTokenOrNull()}")
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write("""{"action":"close","protocol":1,"device_instance_id":"$device","room_id":"$room"}""".toByteArray()) }
                assertEquals(200, responseCode)
            }
        }
    }

    @Test
    fun castAndRoomFromThePlayPage() {
        // no saved progress of the episode gives its duration: the page's player does
        ReplacementDb.query("delete from play_progress where episode_id = 102 and user_id = (select id from auth.users where email = 'demo@xfdm.local')")
        XfdmStart.openStarSeaEpisode(compose, "小行星带", ::waitFor)

        // P10: the chrome's cast button and the picker's renderer; the TV plays the server's https media URL
        waitFor("the play page's cast button") { shows(hasContentDescription("投屏")) }
        showing(" / 0:06")
        // the host has no Wi-Fi network to bind to: discovery and control go over plain loopback sockets
        shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        System.setProperty("xfdm.ssdp.target", "127.0.0.1:${ports["ssdp"]}")
        tap(hasContentDescription("投屏"))
        showing("Loopback TV")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the picker closed") { !shows(hasText("Loopback TV")) }
        tap(hasContentDescription("投屏"))
        showing("Loopback TV")
        tap(hasText("Loopback TV"))
        waitFor("the TV plays") { rendererState().contains("\"transport\": \"PLAYING\", \"uri\": \"https://127.0.0.1:") }
        // the remote in the player's place: pause, drag the progress bar (the 6 s clip), then stop from the picker
        waitFor("the remote's pause") { shows(hasContentDescription("暂停")) }
        tap(hasContentDescription("暂停"))
        waitFor("the TV pauses") { rendererState().contains("\"transport\": \"PAUSED_PLAYBACK\"") }
        compose.onAllNodes(hasTestTag("player-chrome-progress"))[0].performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.8f, 0.5f)) }
        waitFor("the TV seeks") { rendererState().contains("\"position_ms\": 4000") }
        tap(hasContentDescription("投屏已开启"))
        showing("停止投屏")
        tap(hasText("停止投屏"))
        waitFor("the TV stops") { rendererState().contains("\"transport\": \"STOPPED\"") }

        // P11: the 番剧 tab's 分享 → 和好友一起看 → the experimental notice → create; the server opens the room on the episode
        tap(hasText("分享"))
        showing("和好友一起看")
        tap(hasText("和好友一起看"))
        showing("知道啦，继续")
        tap(hasText("知道啦，继续"))
        showing("创建房间，邀请好友")
        tap(hasText("创建房间，邀请好友"))
        waitFor("the server's room") { demoRooms().endsWith(" 102") }
        showing("创建结果未知")
    }
}
