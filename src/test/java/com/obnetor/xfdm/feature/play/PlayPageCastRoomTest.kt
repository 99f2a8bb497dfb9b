package com.obnetor.xfdm.feature.play

import android.net.ConnectivityManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.valralia.RoomAction
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModelTest
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * P10/P11 from the start: MainActivity, a signed-in demo user, the play page of 星海旅人 · 启航 (search → detail → episode).
 * The chrome's cast button finds the UPnP renderer stand-in (stubs/renderer on loopback; the xfdm.ssdp.target setting
 * points discovery at it), the episode plays on it, and the TV remote that takes the player's place pauses, seeks,
 * plays and stops it. Then the page's share action offers the room: its create reaches the server's watch-together
 * function, which opens the room on the episode, and the page fails closed on the answer (the parser's success key is
 * a blank literal). The app casts only https media URLs, so it is pointed at a second instance of the backend's server
 * on the same database whose public origin is https (as PlayCastViewModelTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PlayPageCastRoomTest {
    companion object {
        private lateinit var renderer: Process
        private lateinit var backend: Process
        private var rendererUrl = ""
        private var backendUrl = ""

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            // the TV reports the 6 s the seeded episode lasts
            renderer = ProcessBuilder("python3", "stubs/renderer/renderer.py", "0", "Loopback TV", "6").start()
            val ports = renderer.inputStream.bufferedReader().readLine().split(' ').drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
            rendererUrl = "http://127.0.0.1:${ports["http"]}"
            val port = ServerSocket(0).use { it.localPort }
            backend = ProcessBuilder("/usr/bin/python3", "stubs/server/server.py").apply {
                environment() += mapOf(
                    "XFDM_PORT" to "$port",
                    "XFDM_DSN" to "dbname=xfdm user=postgres host=/tmp/xfdm-server port=54329 options='-c app.base_url=https://127.0.0.1:$port'",
                )
            }.start()
            backendUrl = "http://127.0.0.1:$port"
            repeat(50) { if (runCatching { URL("$backendUrl/auth/v1/health").readText() }.isFailure) Thread.sleep(100) }
            System.setProperty("xfdm.supabase.url", backendUrl)
            System.setProperty("xfdm.ssdp.target", "127.0.0.1:${ports["ssdp"]}")
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            renderer.destroy()
            backend.destroy()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, until: () -> Boolean) = try {
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(250); until() }
    } catch (e: Throwable) {
        throw AssertionError("$what: not reached; the screen shows:\n" + XfdmStart.screenText(compose) + "\nthe renderer: " + renderer(), e)
    }

    private fun showing(text: String) = waitFor(text) { shows(hasText(text, substring = true)) }

    private fun tap(matcher: SemanticsMatcher) = compose.onAllNodes(matcher)[0].performClick()

    private fun renderer() = URL("$rendererUrl/state").readText()

    private fun demoRoom() = ProcessBuilder("psql", "-h", "/tmp/xfdm-server", "-p", "54329", "-U", "postgres", "-qtA", "-c",
        "select w.room_id || ' ' || s.episode_id from watch_rooms w join watch_room_snapshots s using (room_id) join auth.users u " +
            "on u.id = w.host_user_id where u.email = 'demo@xfdm.local' and s.status = 'open'", "xfdm").start().inputStream.bufferedReader().readText().trim()

    @Test
    fun castAndRoomFromThePlayPage() {
        showing("同意并继续")
        tap(hasText("同意并继续"))
        showing("我的")
        tap(hasText("我的"))
        showing("登录 / 注册")
        tap(hasText("登录 / 注册"))
        showing("邮箱或用户名")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("demo@xfdm.local")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
        compose.onAllNodes(hasText("登录") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitFor("signed in") { shows(hasText("演示用户")) && !shows(hasText("邮箱或用户名")) }
        tap(hasText("发现"))
        showing("搜索你想看的动漫吧…")
        tap(hasText("搜索你想看的动漫吧…"))
        waitFor("search field") { shows(hasTestTag("search-query-input")) }
        compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
        compose.onNode(hasTestTag("search-query-input")).performImeAction()
        showing("找到 2 个结果")
        tap(hasText("星海旅人"))
        showing("Star Sea Traveller")
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("启航"))
        tap(hasText("启航"))

        // P10: the chrome's cast button, the picker's renderer, and the remote's transport on the TV
        waitFor("the play page's cast button") { shows(hasContentDescription("投屏")) }
        // the host has no Wi-Fi network to bind to: discovery and control go over plain loopback sockets
        shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        tap(hasContentDescription("投屏"))
        showing("Loopback TV")
        tap(hasText("Loopback TV"))
        showing("正在投屏到 Loopback TV")
        waitFor("the TV plays") { renderer().contains("\"transport\": \"PLAYING\"") }
        assertTrue(renderer().contains("/media/clip-a/video.mp4"))
        tap(hasContentDescription("暂停"))
        waitFor("the TV pauses") { renderer().contains("\"transport\": \"PAUSED_PLAYBACK\"") }
        compose.onNodeWithTag("player-chrome-progress").performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.8f, 0.5f)) }
        waitFor("the TV seeks") { Regex("\"position_ms\": (\\d+)").find(renderer())!!.groupValues[1].toLong() >= 3_000L }
        tap(hasContentDescription("播放"))
        waitFor("the TV plays again") { renderer().contains("\"transport\": \"PLAYING\"") }
        tap(hasContentDescription("投屏已开启"))
        showing("停止投屏")
        tap(hasText("停止投屏"))
        waitFor("the TV stops") { renderer().contains("\"transport\": \"STOPPED\"") }

        // P11: share → 和好友一起看 → the experimental notice → create; the server opens the room on the episode
        tap(hasText("分享") and hasClickAction())
        showing("和好友一起看")
        tap(hasText("和好友一起看"))
        showing("知道啦，继续")
        tap(hasText("知道啦，继续"))
        showing("创建房间，邀请好友")
        tap(hasText("创建房间，邀请好友"))
        waitFor("the server's room") { demoRoom().endsWith(" 101") }
        showing("创建结果未知")
        val client = createSupabaseClient(backendUrl, System.getProperty("xfdm.supabase.key")!!) {
            install(Auth) { sessionManager = MemorySessionManager(); autoLoadFromStorage = false; alwaysAutoRefresh = false }
        }
        runBlocking {
            client.auth.signInWith(Email) { email = "demo@xfdm.local"; password = "demo1234" }
            WatchTogetherViewModelTest.repository(client).subscribe(RoomAction.CloseAction(demoRoom().substringBefore(' ')))
        }
    }
}
