package com.obnetor.appupdate

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** B9 from the start: the demo user signs in, opens 星海旅人's second episode and reads, posts and deletes a comment, opens replies, likes and reports on the play page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp") // at the default 470dp height the play page's resume and next-episode rows leave the comment bar no room
class PlayCommentsShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = runCatching { compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); shows(text) } }
        .getOrElse { throw AssertionError("\"$text\" not shown; the screen shows:\n" + XfdmStart.screenText(compose), it) }
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    @Test
    fun signedInUserReadsPostsAndDeletesACommentOnThePlayPage() {
        waitFor("同意并继续")
        tap("同意并继续")
        waitFor("我的")
        tap("我的")
        waitFor("登录 / 注册")
        tap("登录 / 注册")
        waitFor("邮箱或用户名")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("demo@xfdm.local")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("demo1234")
        compose.onAllNodes(hasText("登录") and hasClickAction()).onLast().performClick()
        waitFor("@demo")
        tap("发现")
        waitFor("搜索你想看的动漫吧…")
        compose.onAllNodes(hasText("搜索你想看的动漫吧…"))[0].performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("search-query-input")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
        compose.onNode(hasTestTag("search-query-input")).performImeAction()
        waitFor("找到 2 个结果")
        compose.onAllNodes(hasText("少女驾驶旧飞船穿越星海。"))[0].performClick()
        waitFor("Star Sea Traveller")
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("小行星带"))
        compose.onAllNodes(hasText("小行星带"))[0].performClick()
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
}
