package com.obnetor.xfdm.feature.member

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** M5 from the start: demo has passed both exams; a question written on the form (left and taken up again) is listed, shown and withdrawn. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class MemberContributionShellTest : MemberShellSteps() {
    @Before
    @After
    fun removeDemosSubmissions() = sql("delete from exam_question_submissions where user_id = :'u'", "u" to DEMO)

    @Test
    fun contributeAQuestion() {
        signInAndVerify("demo@xfdm.local", "demo1234", "@demo")
        waitFor("verification") { shows("贡献一题") }
        tapUntil("贡献一题") { shows("写新题") }
        tapUntil("写新题") { shows("提交审核") }
        val body = "哪部作品的主角是一位会魔法的少女？"
        listOf(body, "星海旅人", "雨后森林", "魔法少女小圆", "深夜食堂物语", "小圆是魔法少女作品。").forEachIndexed { index, text ->
            compose.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(text)
        }
        compose.onNode(hasContentDescription("选项 C，设为正确答案")).performScrollTo().performClick()
        // the form's back (the topmost) leaves it for the list, which keeps the draft
        compose.onAllNodes(hasContentDescription("返回")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitFor("draft kept") { shows("继续写草稿") }
        tapUntil("继续写草稿") { shows("提交审核") }
        compose.onNode(hasText("提交审核") and hasClickAction()).performClick() // below the scrolling form
        waitFor("listed") { shows(body) && shows("待审核") }
        tap(body)
        waitFor("detail") { shows("投稿详情") && shows("魔法少女小圆") }
        compose.onNode(hasText("撤回投稿") and hasClickAction()).performScrollTo().performClick()
        idle()
        tap("确认撤回")
        waitFor("withdrawn") { shows("已撤回") }
    }
}
