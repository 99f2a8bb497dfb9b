package com.obnetor.appupdate

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obnetor.xfdm.core.ReplacementDb
import kotlin.math.abs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B1/B8/B6/B7/B4/B2/B3/B5 from the start: the shell's home (and its series row), ranking, schedule and discover tabs (a tag
 * filter), the search page (results and history), a result's detail page and its tag's category list draw their routes with the server's data. */
@RunWith(RobolectricTestRunner::class)
class BrowseTabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun inGrid(title: String) =
        compose.onAllNodes(hasText(title).and(hasAnyAncestor(hasTestTag("discover-grid")))).fetchSemanticsNodes().isNotEmpty()

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun waitFor(text: String) = try {
        compose.waitUntil(20_000) {
            compose.mainClock.advanceTimeBy(500)
            shows(text)
        }
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not shown; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    @Test
    fun homeRankingAndDiscoverTabsShowTheServersData() {
        waitFor("同意并继续")
        compose.onAllNodes(hasText("同意并继续"))[0].performClick()
        // the home tab: the status card with the server's active incident, then the seeded feed's recommended section
        waitFor("播放卡顿")
        compose.waitUntil(20_000) {
            compose.mainClock.advanceTimeBy(500)
            runCatching { compose.onNode(hasTestTag("home_feed")).performScrollToNode(hasText("星海旅人")) }.isSuccess
        }
        waitFor("星海旅人")
        // B8: the 高分系列 row opens the series page (its two seasons)
        compose.onNode(hasTestTag("home_feed")).performScrollToNode(hasTestTag("home_section_SeriesRating"))
        compose.onNode(hasText("星海旅人").and(hasAnyAncestor(hasTestTag("home_section_SeriesRating")))).performClick()
        waitFor("2 部作品 · 稀饭动漫")
        back()
        // B1: the 今日更新 row's 全部 opens the 时间表 tab
        compose.onNode(hasTestTag("home_feed")).performScrollToNode(hasText("今日更新"))
        val todayTop = compose.onNode(hasText("今日更新")).fetchSemanticsNode().positionInRoot.y
        val alls = compose.onAllNodes(hasText("全部"))
        alls[alls.fetchSemanticsNodes().withIndex().minBy { abs(it.value.positionInRoot.y - todayTop) }.index].performClick()
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasTestTag("schedule_list")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("排行"))[0].performClick()
        waitFor("飙升")
        // B7: the 时间表 tab; the weekday the seed updates 星海旅人 第二季 on lists it
        compose.onAllNodes(hasText("时间表"))[0].performClick()
        val weekday = ReplacementDb.query("select update_weekday from animes where id = 2").single().trim().toInt()
        waitFor("周日")
        compose.onAllNodes(hasText(listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[weekday]))[0].performClick()
        compose.waitUntil(20_000) {
            compose.mainClock.advanceTimeBy(500)
            compose.onAllNodes(hasText("星海旅人 第二季").and(hasAnyAncestor(hasTestTag("schedule_list")))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasText("发现"))[0].performClick()
        waitFor("搜索你想看的动漫吧…")
        // B4: the 筛选 sheet's 治愈 tag narrows the list to the seed's two 治愈 titles (its total on the confirm button)
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); inGrid("星海旅人") }
        compose.onAllNodes(hasText("筛选"))[0].performClick()
        waitFor("题材标签")
        compose.onAllNodes(hasText("治愈"))[0].performScrollTo().performClick()
        waitFor("查看 2 部结果")
        compose.onAllNodes(hasText("查看 2 部结果"))[0].performClick()
        compose.waitUntil(20_000) {
            compose.mainClock.advanceTimeBy(500)
            inGrid("雨后森林") && inGrid("纸飞机的夏天") && !inGrid("星海旅人") && !inGrid("机械猫咪事务所")
        }
        // B2 from the discover tab's search bar: a query submitted from the keyboard shows the server's results
        compose.onAllNodes(hasText("搜索你想看的动漫吧…"))[0].performClick()
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasTestTag("search-query-input")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
        compose.onNode(hasTestTag("search-query-input")).performImeAction()
        waitFor("找到 2 个结果")
        // back clears the query: the search page lists 星海 in its history, and tapping it searches again
        back()
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasTestTag("search-chip-delete-星海")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("search-chip-星海")).performClick()
        waitFor("找到 2 个结果")
        // B3: a result opens its detail page (title, meta, episodes), and an episode tap hands on to play
        if (shows("以后再说")) compose.onAllNodes(hasText("以后再说"))[0].performClick() // the server's optional update sheet
        compose.onNode(hasText("星海旅人").and(hasAnyAncestor(hasTestTag("search-results-list")))).performClick()
        waitFor("Star Sea Traveller")
        // signed out, following (追番) asks to sign in first
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasTestTag("anime-detail-favorite-button"))
        compose.onNode(hasTestTag("anime-detail-favorite-button")).performClick()
        waitFor("登录后才能追番")
        compose.onAllNodes(hasText("知道了"))[0].performClick()
        // B5: a tag opens its category list (科幻: the two published seasons)
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("科幻"))
        compose.onAllNodes(hasText("科幻"))[0].performClick()
        waitFor("共 2 部作品")
        back()
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("启航"))
        waitFor("第1集")
        compose.onAllNodes(hasText("启航"))[0].performClick()
        // the shell's play callback opens the play page over the detail, titled with the tapped episode
        compose.waitUntil(20_000) { // the play page loads its episode from the server first
            compose.mainClock.advanceTimeBy(250)
            compose.onAllNodes(hasText("启航")).fetchSemanticsNodes().size >= 2
        }
    }
}
