package com.obnetor.appupdate

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** B9 from the start: the demo user signs in, opens 星海旅人's second episode and reads, posts and deletes a comment, opens replies, likes and reports on the play page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp") // at the default 470dp height the play page's resume and next-episode rows leave the comment bar no room
class PlayCommentsShellTest {
    @get:Rule(order = 0)
    val processEnd = AppProcessEnd()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, until: () -> Boolean = { shows(text) }) = runCatching { compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); until() } }
        .getOrElse { throw AssertionError("\"$text\" not shown; the screen shows:\n" + XfdmStart.screenText(compose), it) }
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    @Test
    fun signedInUserReadsPostsAndDeletesACommentOnThePlayPage() {
        XfdmStart.openStarSeaEpisode(compose, "小行星带", ::waitFor)
        compose.mainClock.autoAdvance = true // the walk stops the clock; the comment steps want it running
        // the play page's 评论 tab lists the anime's comments; a post is sent trimmed, shown, then deleted from its menu
        waitFor("评论")
        compose.onAllNodes(hasText("评论"))[0].performClick()
        waitFor("第二集的配乐很棒。")
        compose.onNode(hasSetTextAction() and hasText("发一条友善的评论")).performTextInput("  这一集的作画真好  ")
        compose.onNode(hasTestTag("comment-send")).performClick()
        waitFor("评论已发送")
        waitFor("这一集的作画真好")
        val top = compose.onNode(hasText("这一集的作画真好")).fetchSemanticsNode().positionInRoot.y
        val menus = compose.onAllNodes(hasContentDescription("评论操作"))
        menus[menus.fetchSemanticsNodes().indexOfLast { it.positionInRoot.y < top }].performScrollTo().performClick()
        waitFor("删除")
        tap("删除")
        waitFor("评论已删除")
        // a comment's replies load under it; a like on the legacy comment is counted by the server (a second tap takes it back); a report is taken
        waitFor("同感！")
        val legacy = { compose.onNode(hasText("十年前就在等动画化了。")).fetchSemanticsNode().positionInRoot.y }
        val likes = compose.onAllNodes(hasContentDescription("点赞"))
        val like = likes[likes.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y > legacy() }]
        like.performScrollTo().performClick()
        waitFor("10")
        like.performClick()
        waitFor("9")
        val menus2 = compose.onAllNodes(hasContentDescription("评论操作"))
        menus2[menus2.fetchSemanticsNodes().indexOfLast { it.positionInRoot.y < legacy() }].performScrollTo().performClick()
        waitFor("举报")
        tap("举报")
        waitFor("spam")
        tap("spam")
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); shows("举报已提交") || shows("已举报过该评论") }
    }

    @Test
    fun aCardsTapsActOnItsCurrentCommentAndThread() {
        XfdmStart.openStarSeaEpisode(compose, "小行星带", ::waitFor)
        compose.mainClock.autoAdvance = true
        waitFor("评论")
        compose.onAllNodes(hasText("评论"))[0].performClick()
        waitFor("同感！")
        val y = { text: String -> compose.onNode(hasText(text)).fetchSemanticsNode().positionInRoot.y }
        val below = { text: String, matcher: SemanticsMatcher ->
            val nodes = compose.onAllNodes(matcher)
            nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y > y(text) }]
        }
        val counted = { n: String, from: String, to: String -> compose.onAllNodes(hasText(n)).fetchSemanticsNodes().any { it.positionInRoot.y in y(from)..y(to) } }
        // a like on the last comment (2); a post then moves every card below it to the next comment, and a like on the
        // card that moved onto its place reaches that card's own comment (5, liked by demo)
        below("结局太好哭了。", hasContentDescription("点赞")).performScrollTo().performClick()
        waitFor("3") { counted("3", "结局太好哭了。", "同感！") }
        compose.onNode(hasSetTextAction() and hasText("发一条友善的评论")).performTextInput("列表下移")
        compose.onNode(hasTestTag("comment-send")).performClick()
        waitFor("评论已发送")
        below("第二集的配乐很棒。", hasContentDescription("点赞")).performScrollTo().performClick()
        waitFor("4") { counted("4", "第二集的配乐很棒。", "结局太好哭了。") }
        below("第二集的配乐很棒。", hasContentDescription("点赞")).performScrollTo().performClick()
        waitFor("5") { counted("5", "第二集的配乐很棒。", "结局太好哭了。") }
        below("结局太好哭了。", hasContentDescription("点赞")).performScrollTo().performClick()
        waitFor("2") { counted("2", "结局太好哭了。", "同感！") }
        // 回复 on a comment whose open thread was then collapsed opens the thread again, beside the reply target
        below("结局太好哭了。", hasText("回复")).performScrollTo().performClick()
        below("结局太好哭了。", hasText("收起")).performScrollTo().performClick()
        waitFor("展开 1 条回复")
        below("结局太好哭了。", hasText("回复")).performScrollTo().performClick()
        waitFor("同感！")
        compose.onNode(hasContentDescription("取消回复")).performClick()
    }
}
