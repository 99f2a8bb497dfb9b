package com.obnetor.xfdm.feature.play

import android.app.Dialog
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obnetor.appupdate.AppProcessEnd
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed
import com.obnetor.xfdm.feature.BrowseBackend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowLog

/**
 * P1, P2, P3, P6, P7 from the start, as a new user: MainActivity, 同意并继续, 发现's search, the anime's detail, an episode;
 * the play page's Media3 player (under the PlayerView) plays the stream the server's playback function issues.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp") // a phone: at the default 470dp height the page's rows leave the player's chrome no room
class PlayShellTest {
    @get:Rule(order = 0)
    val processEnd = AppProcessEnd()

    /**
     * The phone's H.264 decoder (up to level 4.1, so 1080p): without one Robolectric's device supports no video track and
     * the player selects none. Robolectric's codec lists are reset after each test, so each test adds it again.
     */
    @get:Rule(order = 1)
    val avcDecoder = object : ExternalResource() {
        override fun before() {
            val name = "c2.xfdm.avc.decoder"
            val profiles = intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
                .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel41 } }.toTypedArray()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setIsEncoder(false).setProfileLevels(profiles).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
            ).build())
            // The shadow codec copies each input buffer to an output buffer; its default buffers (512 bytes) are smaller than a key frame.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = System.getProperty("xfdm.supabase.url")!!

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Runs the page's frames and the main looper until [done]; the update prompt and the ad stand-in's dialogs are closed as a user would. */
    private fun <T> await(what: String, read: () -> T, done: (T) -> Boolean): T = try {
        BrowseBackend.await({
            compose.mainClock.advanceTimeBy(100)
            if (shows("以后再说")) compose.onAllNodes(hasText("以后再说"))[0].performClick()
            ShadowDialog.getShownDialogs().filter { it.javaClass == Dialog::class.java && it.isShowing }.forEach(Dialog::dismiss)
            read()
        }, 30_000, done)
    } catch (e: Throwable) {
        val state = player()?.run { "state $playbackState at $currentPosition, ${currentMediaItem?.localConfiguration?.uri}" }
        throw AssertionError("$what: not reached; player: $state; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    private fun waitFor(text: String) = await(text, { shows(text) }) { it }

    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    private fun playerView(): PlayerView? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    private fun player(): Player? = playerView()?.player

    /** The URL the player plays once it is ready (or played to its end: the clips last 6 s; null before). */
    private fun playing(): String? = player()?.takeIf { it.playbackState == Player.STATE_READY || it.playbackState == Player.STATE_ENDED }
        ?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun awaitPlaying(path: String) = await("the player on $path", ::playing) { it?.startsWith("$server/media/$path") == true }!!

    private fun mikaProgress(episodeId: Long) = ReplacementDb.query("select p.position_ms from play_progress p join auth.users u on u.id = p.user_id " +
        "where u.email = 'mika@xfdm.local' and p.episode_id = $episodeId").singleOrNull()?.trim()?.toLong()

    companion object {
        /** Routes play from the server's TLS origin (a self-signed certificate for 127.0.0.1): this JVM trusts it. */
        @JvmStatic
        @BeforeClass
        fun trustTheServersTls() {
            val answer = URL("${System.getProperty("xfdm.supabase.url")}/functions/v1/issue-android-playback").openConnection() as HttpURLConnection
            answer.requestMethod = "POST"
            answer.doOutput = true
            answer.setRequestProperty("apikey", System.getProperty("xfdm.supabase.key"))
            answer.outputStream.use { it.write("{\"action\":\"auto\",\"episode_id\":202}".toByteArray()) }
            val port = Regex("https://127\\.0\\.0\\.1:(\\d+)/").find(answer.inputStream.reader().readText())?.groupValues?.get(1)?.toInt() ?: return
            val any = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
                override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
            }
            val socket = SSLContext.getInstance("TLS").apply { init(null, arrayOf(any), null) }.socketFactory.createSocket("127.0.0.1", port) as SSLSocket
            val certificate = socket.use { it.session.peerCertificates[0] }
            val store = File.createTempFile("xfdm-tls", ".p12")
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("xfdm", certificate) }
                .store(store.outputStream(), "xfdm".toCharArray())
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "xfdm")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    @After
    fun dropMikaProgress() {
        ReplacementDb.query("delete from play_progress p using auth.users u where u.id = p.user_id and u.email = 'mika@xfdm.local'")
    }

    /** 发现's search for [query], the result with [blurb], its detail page, then [episode]. */
    private fun openEpisode(query: String, blurb: String, episode: String) {
        waitFor("发现")
        tap("发现")
        waitFor("搜索你想看的动漫吧…")
        compose.onAllNodes(hasText("搜索你想看的动漫吧…"))[0].performClick()
        await("search field", { compose.onAllNodes(hasTestTag("search-query-input")).fetchSemanticsNodes().isNotEmpty() }) { it }
        compose.onNode(hasTestTag("search-query-input")).performTextInput(query)
        compose.onNode(hasTestTag("search-query-input")).performImeAction()
        waitFor(blurb)
        compose.onAllNodes(hasText(blurb))[0].performClick()
        await("detail", { compose.onAllNodes(hasTestTag("anime-detail-list")).fetchSemanticsNodes().isNotEmpty() }) { it }
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText(episode))
        compose.onAllNodes(hasText(episode))[0].performClick()
    }

    /** The privacy notice's 同意并继续 (accepted once, it outlives a test in this JVM). */
    private fun consent() {
        await("start", { shows("同意并继续") || shows("我的") }) { it }
        if (shows("同意并继续")) tap("同意并继续")
        waitFor("我的")
    }

    /** P1: 启航 (episode 101, HLS): the server issues its playlist and the player plays it. */
    @Test
    fun episodePlaysTheServersStream() {
        consent()
        openEpisode("星海", "少女驾驶旧飞船穿越星海。", "启航")
        assertTrue(awaitPlaying("clip-a/hls/index.m3u8").contains("sign="))
        await("position", { player()!!.currentPosition }) { it > 1_000L }
    }

    /**
     * P3 on the 48 s film. The gestures over the video: a long press on a side plays at the long-press speed while held,
     * a tap hides or shows the chrome, the middle's double tap pauses and plays (the chrome's button follows), the sides'
     * double taps seek 30 s. The speed panel's 1.5x reaches the player and is saved as the player's speed; the chrome's
     * pause and play act on it. In fullscreen the lock toggle hides the chrome's controls until unlocked.
     */
    @Test
    fun controlsActOnThePlayerAndSaveItsSettings() {
        consent()
        openEpisode("纸飞机", "海边小镇的一个夏天。", "正片")
        awaitPlaying("clip-c/video.mp4")
        await("playing", { player()!!.isPlaying }) { it }
        val video = compose.onAllNodes(isRoot())[0]
        fun at(x: Float) = IntArray(2).let { box -> playerView()!!.run { getLocationInWindow(box); Offset(box[0] + width * x, box[1] + height / 2f) } } -
            video.fetchSemanticsNode().positionInWindow // the point x of the way across the player, at its middle height
        fun control(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
        fun chrome() = control("暂停") || control("播放")
        val speed = player()!!.playbackParameters.speed
        video.performTouchInput { down(at(0.9f)) }
        await("the long-press speed", { player()!!.playbackParameters.speed }) { it == XfdmLongPressSpeed.Default.speed }
        video.performTouchInput { up() }
        await("the speed after the press", { player()!!.playbackParameters.speed }) { it == speed }
        video.performTouchInput { click(at(0.1f)) } // taps beside the chrome's buttons in the middle
        await("chrome hidden", ::chrome) { !it }
        video.performTouchInput { doubleClick(at(0.5f)) }
        await("paused by the double tap", { player()!!.playWhenReady }) { !it }
        video.performTouchInput { click(at(0.1f)) }
        await("the chrome's 播放", { control("播放") }) { it }
        video.performTouchInput { click(at(0.1f)) }
        await("chrome hidden", ::chrome) { !it }
        video.performTouchInput { doubleClick(at(0.5f)) }
        await("played by the double tap", { player()!!.isPlaying }) { it }
        val before = player()!!.currentPosition
        video.performTouchInput { doubleClick(at(0.9f)) }
        waitFor("+30s")
        val ahead = await("forward", { player()!!.currentPosition }) { it >= before + 28_000L }
        video.performTouchInput { doubleClick(at(0.1f)) }
        waitFor("-30s")
        await("back", { player()!!.currentPosition }) { it <= ahead - 25_000L }
        video.performTouchInput { click(at(0.1f)) }
        await("the chrome's 暂停", { control("暂停") }) { it }
        compose.onNode(hasContentDescription("播放速度", substring = true)).performClick()
        compose.onAllNodes(hasText("1.5x"))[0].performClick()
        await("speed", { player()!!.playbackParameters.speed }) { it == 1.5f }
        val preferences = UserPreferencesRepository(DataStoreProvider.getDataStore(compose.activity.applicationContext))
        assertEquals(1.5f, runBlocking { preferences.playerSettingsFlow.first() }.speed)
        compose.onAllNodes(hasContentDescription("暂停"))[0].performClick()
        await("paused", { player()!!.isPlaying }) { !it }
        compose.onAllNodes(hasContentDescription("播放"))[0].performClick()
        await("playing", { player()!!.isPlaying }) { it }
        compose.onAllNodes(hasContentDescription("全屏"))[0].performClick()
        await("the lock", { control("锁屏") }) { it }
        compose.onAllNodes(hasContentDescription("锁屏"))[0].performClick()
        await("locked", { control("解锁") && !chrome() }) { it }
        compose.onAllNodes(hasContentDescription("解锁"))[0].performClick()
        await("unlocked", { control("锁屏") && control("暂停") }) { it }
    }

    /** The heights of the video track the player has selected and of the video it decodes (nulls while it has none). */
    private fun videoHeights(): Pair<Int?, Int?> = player()?.let { player ->
        player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .firstNotNullOfOrNull { group -> (0 until group.length).firstOrNull(group::isTrackSelected)?.let { group.getTrackFormat(it).height } } to
            (player as ExoPlayer).videoFormat?.height
    } ?: (null to null)

    /**
     * P3's 强制高画质 on 归来 (201), whose HLS master offers 90p (0.5 Mbps) and 1080p (5 Mbps): with the setting off the
     * player's own choice (adaptive, from its first bandwidth estimate) is the 90p variant; once the setting is saved
     * on, the play page moves the player to the highest rendition, and the player decodes 1080p.
     */
    @Test
    fun lockedHighQualityPlaysTheHighestRendition() {
        consent()
        try {
            openEpisode("星海", "旅程继续。", "归来")
            awaitPlaying("clip-a/hls1080/index.m3u8")
            await("the player's own choice", ::videoHeights) { it == 90 to 90 }
            storeLockHls1080p(true)
            await("the locked choice", ::videoHeights) { it == 1080 to 1080 }
        } finally {
            storeLockHls1080p(false)
        }
    }

    /**
     * Saves 强制高画质 through the app's repository, from another thread while the page runs: an edit the app is making
     * at that moment finishes on the main looper, which a blocked test thread would hold up (see AppProcessEnd).
     */
    private fun storeLockHls1080p(locked: Boolean) {
        val preferences = UserPreferencesRepository(DataStoreProvider.getDataStore(compose.activity.applicationContext))
        val edit = thread { runBlocking { preferences.setPlayerLockHls1080p(locked) } }
        await("强制高画质 saved", { edit.isAlive }) { !it }
    }

    /** P6: mika plays the 48 s film, drags to 60% and pauses: the server keeps the position; reopened, the page's resume prompt offers it and resumes there. */
    @Test
    fun progressIsSavedAndResumed() {
        consent()
        tap("我的")
        waitFor("登录 / 注册")
        tap("登录 / 注册")
        waitFor("邮箱或用户名")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("mika@xfdm.local")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("mika1234")
        compose.onAllNodes(hasText("登录") and hasClickAction()).onLast().performClick()
        waitFor("@mika")
        openEpisode("纸飞机", "海边小镇的一个夏天。", "正片")
        awaitPlaying("clip-c/video.mp4")
        await("duration", { player()!!.currentPosition }) { it > 1_500L } // the chrome's bar knows the duration
        compose.onNode(hasTestTag("player-chrome-progress")).performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.6f, 0.5f)) }
        await("seek", { player()!!.currentPosition }) { it >= 20_000L }
        compose.onAllNodes(hasContentDescription("暂停"))[0].performClick()
        val saved = await("the server's progress row", { mikaProgress(301) }) { it != null && it >= 20_000L }!!
        compose.activity.onBackPressedDispatcher.onBackPressed() // the system back leaves the play page, not the pages under it
        await("detail again", { player() == null && compose.onAllNodes(hasTestTag("anime-detail-list")).fetchSemanticsNodes().isNotEmpty() }) { it }
        compose.onAllNodes(hasText("正片"))[0].performClick()
        // the resume prompt over the player: its continue button (the countdown's ring) goes on from the saved position
        waitFor("上次看到 ${formatDuration(saved)}")
        compose.onNode(hasContentDescription("关闭，从 ${formatDuration(saved)} 继续播放")).performClick()
        await("resumed", { player()?.currentPosition ?: 0L }) { it >= saved - 1_000L }
    }

    /**
     * P2: 旧港 (202) has two routes on the server's TLS origin; the app races them and plays the winner. Here the main
     * origin has lost its file: the race passes it over for 备用线路. In fullscreen the bar's route chip opens the route
     * drawer; 主线路 chosen there fails to start, and the app falls back once to the other route, which plays again.
     */
    @Test
    fun routeDrawerSwitchesTheRouteAndFallsBack() {
        val file = ReplacementDb.query("select media_file from episodes where id = 202").single()
        ReplacementDb.query("update episodes set media_file = 'clip-b/gone.mp4' where id = 202")
        try {
            consent()
            openEpisode("星海", "旅程继续。", "旧港")
            await("the race's route", ::playing) { it?.contains("/media/clip-b/video.mp4?route=backup") == true }
            compose.onAllNodes(hasContentDescription("全屏"))[0].performClick()
            waitFor("备用线路")
            compose.onAllNodes(hasText("备用线路") and hasClickAction()).onLast().performClick()
            waitFor("选择线路")
            compose.onNode(hasTestTag("play-route-main")).performClick()
            await("the fallback", { ShadowLog.getLogs().firstOrNull { "event=startup_fallback" in it.msg }?.msg }) { it != null }
                .let { assertTrue(it, "kind=Http" in it!!) }
            await("the fallback's route", ::playing) { it?.contains("route=backup") == true }
            waitFor("备用线路")
        } finally {
            ReplacementDb.query("update episodes set media_file = '$file' where id = 202")
        }
    }

    /** P7: 下一集 moves the player to 小行星带's MP4; at its end (auto-next on) the countdown overlay's 立即播放 moves it to 星海尽头. */
    @Test
    fun nextEpisodeAndAutoNext() {
        consent()
        openEpisode("星海", "少女驾驶旧飞船穿越星海。", "启航")
        awaitPlaying("clip-a/hls")
        compose.onAllNodes(hasContentDescription("下一集"))[0].performClick()
        awaitPlaying("clip-b/video.mp4")
        waitFor("即将播放")
        compose.onNode(hasContentDescription("立即播放下一集")).performClick()
        waitFor("星海尽头")
        awaitPlaying("clip-a/hls")
    }
}
