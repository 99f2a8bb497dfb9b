package com.obnetor.appupdate

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B1/B6/B5/B2/B3 from the start: the shell's home, ranking and discover tabs, the search page and a result's detail page draw their routes with the server's data. */
@RunWith(RobolectricTestRunner::class)
class BrowseTabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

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
        compose.onAllNodes(hasText("排行"))[0].performClick()
        waitFor("飙升")
        compose.onAllNodes(hasText("发现"))[0].performClick()
        waitFor("搜索你想看的动漫吧…")
        // B2 from the discover tab's search bar: a query submitted from the keyboard shows the server's results
        compose.onAllNodes(hasText("搜索你想看的动漫吧…"))[0].performClick()
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasTestTag("search-query-input")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
        compose.onNode(hasTestTag("search-query-input")).performImeAction()
        waitFor("找到 2 个结果")
        // B3: a result opens its detail page (title, meta, episodes), and an episode tap hands on to play
        compose.onAllNodes(hasText("星海旅人"))[0].performClick()
        waitFor("Star Sea Traveller")
        // signed out, following (追番) asks to sign in first
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasTestTag("anime-detail-favorite-button"))
        compose.onNode(hasTestTag("anime-detail-favorite-button")).performClick()
        waitFor("登录后才能追番")
        compose.onAllNodes(hasText("知道了"))[0].performClick()
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("启航"))
        waitFor("第1集")
        compose.onAllNodes(hasText("启航"))[0].performClick()
        // the shell's play callback opens the play page over the detail, titled with the tapped episode
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeBy(250)
            compose.onAllNodes(hasText("启航")).fetchSemanticsNodes().size >= 2
        }
    }
}
