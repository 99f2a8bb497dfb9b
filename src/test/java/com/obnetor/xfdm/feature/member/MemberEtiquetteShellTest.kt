package com.obnetor.xfdm.feature.member

import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import org.junit.After
import androidx.compose.ui.test.hasText
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** M4's etiquette exam from the start (mika's pass undone by the test): passed, then 稍后再说 shows the steps reloaded. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class MemberEtiquetteShellTest : MemberShellSteps() {
    @Before
    fun undoMikasEtiquettePass() {
        sql("delete from exam_attempts where user_id = :'u'", "u" to MIKA)
        sql("update profiles set etiquette_passed_at = null where id = :'u'", "u" to MIKA)
    }

    @After
    fun restoreMikasEtiquettePass() {
        sql("delete from exam_attempts where user_id = :'u'", "u" to MIKA)
        sql("update profiles set etiquette_passed_at = now() - interval '50 days' where id = :'u'", "u" to MIKA)
    }

    @Test
    fun etiquetteExamThenTheVerificationSteps() {
        val answers = mapOf("在评论区剧透关键情节是可以的。" to listOf("错"), "遇到不同意见时应当：" to listOf("理性讨论"),
            "发现违规弹幕应当：" to listOf("举报"), "以下哪些属于不当内容？" to listOf("广告刷屏", "辱骂他人"), "弹幕可以用来交流观看感受。" to listOf("对"))
        signInAndVerify("mika@xfdm.local", "mika1234", "@mika")
        waitFor("verification") { shows("礼仪考试") && shows("待考试") }
        takeExam { answers.getValue(it.currentQuestion.body) }
        waitFor("exam result") { shows("恭喜通过礼仪考试") && shows("继续综合考试") }
        tap("稍后再说")
        // the steps reload: etiquette passed, the comprehensive exam is next (the reload's session update may take the
        // page back to the hub, which then counts the pass)
        waitFor("steps") { !shows("恭喜通过礼仪考试") && (shows("已通过") && shows("待考试") || shows(hasText("2 / 3 已完成", substring = true))) }
    }
}
