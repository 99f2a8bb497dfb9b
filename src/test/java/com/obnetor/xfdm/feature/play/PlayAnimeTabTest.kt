package com.obnetor.xfdm.feature.play

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.ReplacementDb
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The play page's 番剧 tab from the start, the demo user signed in, on 星海旅人 · 小行星带: its title, the service-status
 * capsule (the server's open incident 播放卡顿), the actions and the 选集 strip; 缓存 opens the shell's download picker on
 * the episode, 收藏 the favourite-status picker whose 在看 the server stores, 报告问题 the episode's problem report.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PlayAnimeTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val described = SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, until: () -> Boolean) = try {
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(250)
            // the update prompt (the server offers a newer version) may come up over any page
            if (shows(hasText("以后再说"))) compose.onAllNodes(hasText("以后再说"))[0].performClick()
            until()
        }
    } catch (e: Throwable) {
        throw AssertionError("$what: not reached; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    private fun demoFavourite() = ReplacementDb.query("select f.status from anime_favorites f join auth.users u on u.id = f.user_id " +
        "where u.email = 'demo@xfdm.local' and f.anime_id = 1").singleOrNull()?.trim()

    /** The demo user's reports of 小行星带. */
    private val demoReports = "f.user_id = (select id from auth.users where email = 'demo@xfdm.local') and f.episode_id = 102"

    /** The seed's status of 星海旅人 for the demo user (看完), and no reports of hers on 小行星带. */
    @After
    fun restoreFavourite() {
        ReplacementDb.query("update anime_favorites f set status = 2 from auth.users u where u.id = f.user_id and u.email = 'demo@xfdm.local' and f.anime_id = 1")
        ReplacementDb.query("delete from episode_feedback f where $demoReports")
    }

    @Test
    fun animeTabShowsTheAnimeAndItsActionsReachThePickersAndTheServer() {
        ReplacementDb.query("delete from episode_feedback f where $demoReports")
        XfdmStart.openStarSeaEpisode(compose, "小行星带", ::waitFor)
        val capsule = hasText("播放卡顿", substring = true) and hasTestTag("play-service-status-capsule")
        // the tab's title just above the capsule (the detail page under the play page has the title too)
        fun titleAboveCapsule() = compose.onAllNodes(hasTestTag("play-service-status-capsule")).fetchSemanticsNodes().any { status ->
            compose.onAllNodes(hasText("星海旅人")).fetchSemanticsNodes().any {
                it.boundsInRoot.bottom <= status.boundsInRoot.top && it.boundsInRoot.bottom > status.boundsInRoot.top - 3 * status.boundsInRoot.height
            }
        }
        waitFor("the 番剧 tab") {
            shows(hasText("番剧")) && shows(capsule) && titleAboveCapsule() && listOf("缓存番剧", "报告问题", "分享", "选集").all { shows(hasText(it)) } &&
                listOf(101L, 102L, 103L).all { shows(hasTestTag("play-episode-strip-$it")) }
        }
        println("P: the 番剧 tab shows:\n" + XfdmStart.screenText(compose))

        // 缓存番剧: the shell's download picker, 小行星带 (102) chosen
        compose.onAllNodes(hasText("缓存番剧"))[0].performClick()
        waitFor("the picker on 小行星带") { shows(hasAnyAncestor(hasTestTag("download-episode-102")) and isOn()) && shows(hasText("下载 1 集")) }
        compose.onAllNodes(hasText("取消") and hasAnyAncestor(hasTestTag("download-picker")))[0].performClick()
        waitFor("the picker closed") { !shows(hasTestTag("download-picker")) }

        // 收藏, the row's second icon (its label is 追番, or the status's text, which is hidden: blank): the picker's 在看
        // reaches the server
        val cache = compose.onAllNodes(hasContentDescription("缓存番剧"))[0].fetchSemanticsNode().boundsInRoot
        val icons = compose.onAllNodes(described)
        val favourite = icons.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top == cache.top && it.value.boundsInRoot.size == cache.size }
            .sortedBy { it.value.boundsInRoot.left }[1].index
        icons[favourite].performClick()
        waitFor("the favourite picker") { shows(hasText("选择收藏频道")) }
        compose.onNode(hasText("在看") and hasAnyAncestor(hasTestTag("xfdm-bottom-sheet"))).performClick()
        waitFor("在看 stored") { demoFavourite() == "1" }

        // 报告问题: the episode's problem report; sent, then opened again after the service found nothing amiss in it (P8), it
        // shows that report's card, whose 仍有问题 sends the next report as its follow-up (the sheet's buttons lie below
        // the screen's edge, where a touch misses them: their click action is performed)
        compose.onAllNodes(hasText("报告问题"))[0].performClick()
        waitFor("the report panel") { shows(hasText("这一集怎么了？")) }
        compose.onAllNodes(hasText("提交反馈"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("the report received") { ReplacementDb.count("select count(*) from episode_feedback f where $demoReports") == 1 }
        ReplacementDb.query("update episode_feedback f set issue_status = 'no_anomaly' where $demoReports")
        waitFor("报告问题 again") { shows(hasText("报告问题")) && !shows(hasTestTag("episode-feedback-panel")) }
        compose.onAllNodes(hasText("报告问题"))[0].performClick()
        waitFor("the earlier report's card") { shows(hasText("我们核查过了，这次没有发现异常")) && shows(hasText("仍有问题")) }
        compose.onAllNodes(hasText("仍有问题"))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodes(hasText("提交反馈"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("the follow-up received") { ReplacementDb.count("select count(*) from episode_feedback f where $demoReports and f.follow_up_of is not null") == 1 }
    }
}
