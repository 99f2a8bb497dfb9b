package com.obnetor.xfdm.feature.play

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.kuaishou.akdanmaku.ui.DanmakuView
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import com.obnetor.xfdm.core.media.danmaku.DanmakuEngineReflection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * P5 and P4 from the start: MainActivity with the Hilt graph, the privacy notice accepted, the play page of a
 * 星海旅人 episode reached as a user does (search 星海, the result, the detail's episode).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PlayMediaShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Taps the first node [matcher] finds, once the page's frames have drawn it. */
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher.description) { shows(matcher) }
        compose.onAllNodes(matcher)[0].performClick()
    }

    private fun act(matcher: SemanticsMatcher) {
        waitFor(matcher.description) { shows(matcher) }
        compose.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitFor(what: String, until: () -> Boolean) = try {
        compose.waitUntil(40_000) {
            compose.mainClock.advanceTimeBy(250)
            // the update prompt (the server offers a newer version) may come up over any page
            if (shows(hasText("以后再说"))) compose.onAllNodes(hasText("以后再说"))[0].performClick()
            // 启航 (a 6 s clip) may end while the test waits: auto-next's countdown is cancelled (by its action: an open drawer
            // lies over it), the danmaku jobs stay on it
            if (shows(hasTestTag("next-episode-cancel"))) compose.onNode(hasTestTag("next-episode-cancel")).performSemanticsAction(SemanticsActions.OnClick)
            until()
        }
    } catch (e: Throwable) {
        throw AssertionError("$what: not reached; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    private fun showing(text: String) = waitFor(text) { shows(hasText(text, substring = true)) }

    private fun <T : View> find(view: View, type: Class<T>): T? = type.takeIf { it.isInstance(view) }?.cast(view)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    private fun player(): Player? = find(compose.activity.window.decorView, PlayerView::class.java)?.player

    private fun danmakuView(): DanmakuView? = find(compose.activity.window.decorView, DanmakuView::class.java)

    /** The texts of the danmaku handed to the renderer, and of those it draws at the current position. */
    private fun engineTexts() = danmakuView()?.danmakuPlayer?.let { player ->
        DanmakuEngineReflection.getDataSystem(player)?.let { DanmakuEngineReflection.getSortedData(it)!! }
    }.orEmpty().map { it.data.content }

    private fun drawnTexts(): Set<String> {
        val view = danmakuView()!!
        val drawn = linkedSetOf<String>()
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        return drawn
    }

    /** Presses [text] where the renderer draws it (its item rect, in the danmaku view) past the long-press timeout. */
    private fun longPressDanmaku(text: String) {
        drawnTexts() // a frame at the current size places the items
        val item = DanmakuEngineReflection.getDataSystem(danmakuView()!!.danmakuPlayer!!)!!.let { DanmakuEngineReflection.getSortedData(it)!! }
            .first { it.data.content == text }
        val at = IntArray(2).also { danmakuView()!!.getLocationInWindow(it) }
        val root = compose.onRoot().fetchSemanticsNode().positionInWindow
        println("P5 long press $text at ${item.rect} (view at ${at.toList()}, root at $root)")
        compose.onRoot().performTouchInput { down(Offset(at[0] + item.rect.centerX() - root.x, at[1] + item.rect.centerY() - root.y)) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onRoot().performTouchInput { up() }
        waitFor("the action sheet of $text") { shows(hasTestTag("danmaku-action-panel")) }
    }

    /** P5: the episode's own and external danmaku reach the renderer and are drawn; a send from the fullscreen composer reaches the server; a long press on a drawn danmaku reports or blocks it. P4: the fullscreen enhancement drawer. */
    @Test
    fun danmakuShownSentReportedAndBlocked() {
        XfdmStart.openStarSeaEpisode(compose, "启航", ::waitFor)
        waitFor("the episode playing") { (player()?.currentPosition ?: 0L) > 500L }
        waitFor("the episode's danmaku handed to the renderer") { engineTexts().containsAll(listOf("开播了", "画面好美", "前方高能", "外部弹幕二")) }
        println("P5 shown: engine ${engineTexts()}, drawn at ${player()!!.currentPosition} ms: ${drawnTexts()}")
        // paused at 3.3 s: the top row 前方高能 (3.0 s) stands still at the top
        // (a tap as the chrome comes up at the clip's end can be lost: 暂停 is tapped until the player is paused)
        waitFor("the player paused") {
            if (shows(hasContentDescription("暂停"))) compose.onAllNodes(hasContentDescription("暂停"))[0].performSemanticsAction(SemanticsActions.OnClick)
            player()?.playWhenReady == false
        }
        // (so can the seek of a swipe made then: the bar is swiped until the player stands at 3.3 s)
        waitFor("paused at 3.3 s") {
            if (player()!!.currentPosition !in 3_000L..3_800L && shows(hasTestTag("player-chrome-progress"))) {
                compose.onNode(hasTestTag("player-chrome-progress")).performTouchInput { swipe(percentOffset(0.05f, 0.5f), percentOffset(0.55f, 0.5f)) }
            }
            !player()!!.playWhenReady && player()!!.currentPosition in 3_000L..3_800L && "前方高能" in drawnTexts()
        }
        tap(hasContentDescription("全屏"))

        // send: the fullscreen bar's 发送弹幕 opens the composer; its palette's colours are hidden text (blank), which the server refuses
        tap(hasContentDescription("发送弹幕"))
        waitFor("the composer") { shows(hasText("发一条友善的弹幕~")) }
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("第一次来")
        // the composer's 发送 is the last on the screen (the chrome's danmaku bar says 发送 too)
        compose.onAllNodes(hasText("发送")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        showing("弹幕内容无效")
        // the test picks a plain colour through the page's own view model (what a swatch tap hands on), then sends again
        val model = androidx.lifecycle.ViewModelProvider(compose.activity)[PlayViewModel::class.java]
        assertEquals(101L to "第一次来", model.uiState.value.episodeId to model.uiState.value.danmakuComposer.draft)
        model.setDanmakuColor("#FFFFFF")
        compose.onAllNodes(hasText("发送")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        showing("弹幕已发送")
        assertTrue(ReplacementDb.count("select count(*) from danmaku where episode_id = 101 and content = '第一次来' and created_at > now() - interval '1 minute'") >= 1)

        // the composer stays open after a send; closed as its scrim's tap does, it no longer covers the video
        model.closePanel()
        waitFor("the composer closed") { !shows(hasText("发一条友善的弹幕~")) }
        // report: a long press on 前方高能 where it is drawn opens its sheet; the report row (its label is hidden text), a reason
        longPressDanmaku("前方高能")
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("danmaku-action-panel"))).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        tap(hasText("没什么，单纯急了"))
        showing("已举报，将不再显示这条弹幕")
        waitFor("前方高能 leaving the renderer") { "前方高能" !in engineTexts() }
        assertTrue(ReplacementDb.count("select count(*) from reports r join danmaku d on d.id = r.target_id where r.target_type = 'danmaku' and d.content = '前方高能'") >= 1)
        // block: an external row is blocked on this device only
        waitFor("外部弹幕二 drawn") { "外部弹幕二" in drawnTexts() }
        longPressDanmaku("外部弹幕二")
        tap(hasText("屏蔽这条（仅本机）"))
        showing("已屏蔽这条弹幕")
        waitFor("外部弹幕二 leaving the renderer") { "外部弹幕二" !in engineTexts() }

        // P4: the fullscreen bar's 画质增强 opens the enhancement drawer; Anime4K becomes the page's saved mode, the
        // engine applies it (the bar shows its status) and the player, re-prepared with the effects, plays on (the host
        // decodes no video: the shaders' GL programs are built from the assets in VideoEnhancementShadersTest)
        tap(hasContentDescription("画质增强"))
        waitFor("the enhancement drawer") { shows(hasTestTag("fullscreen-video-enhancement-panel")) }
        tap(hasText("Anime4K"))
        waitFor("Anime4K selected") { model.uiState.value.videoEnhancementMode == XfdmVideoEnhancementMode.Anime4kFast }
        model.closePanel()
        waitFor("the engine's enhancement on the bar") { shows(hasContentDescription("画质增强已开启", substring = true)) }
        tap(hasContentDescription("播放"))
        waitFor("the player playing on from 3.3 s") { player()!!.currentPosition > 3_500L }
        tap(hasContentDescription("暂停"))

        // P8: a problem report whose words match the server's open danmaku issue (部分剧集弹幕加载缓慢) is offered 功能反馈
        // first; 仍然提交 files it as the episode's
        ReplacementDb.query("delete from episode_feedback f using auth.users u where u.id = f.user_id and u.email = 'demo@xfdm.local' and f.reason = 'no_danmaku'")
        compose.activity.onBackPressedDispatcher.onBackPressed() // leaves fullscreen
        // the play page's 设置 (the shell's pages under it have one too), by its action: 启航 may have ended again, and
        // auto-next's overlay may lie over the chrome
        compose.onAllNodes(hasContentDescription("设置")).let { it[it.fetchSemanticsNodes().size - 1] }.performSemanticsAction(SemanticsActions.OnClick)
        // the sheets' rows lie partly below the phone's screen: their click actions
        act(hasTestTag("play-settings-report"))
        act(hasText("弹幕问题") and hasClickAction())
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("剧集弹幕加载缓慢")
        act(hasText("提交反馈") and hasClickAction())
        showing("这看起来是播放器 / App 的功能问题")
        act(hasTestTag("episode-feedback-reroute-confirm"))
        showing("已收到")
        assertEquals(listOf("confirmed"), ReplacementDb.query("select f.client ->> 'route_mode' from episode_feedback f join auth.users u on u.id = f.user_id " +
            "where u.email = 'demo@xfdm.local' and f.episode_id = 101 and f.reason = 'no_danmaku'"))
    }
}
