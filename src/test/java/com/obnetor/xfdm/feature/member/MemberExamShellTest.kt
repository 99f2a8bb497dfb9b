package com.obnetor.xfdm.feature.member

import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.feature.exam.ExamUiState
import com.obnetor.xfdm.feature.exam.ExamViewModel
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Steps from the start (MainActivity, the program's Hilt graph, the 我的 tab); one test a class, so each runs in its own JVM. */
abstract class MemberShellSteps {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    fun shows(node: SemanticsMatcher) = compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    fun shows(text: String) = shows(hasText(text))
    fun tap(text: String) = compose.onAllNodes(hasText(text))[0].performClick()
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // a debounced button takes one tap per 600 ms
    fun waitFor(label: String, done: () -> Boolean) = runCatching { compose.waitUntil(30_000, done) }
        .getOrElse { println("=== $label\n" + XfdmStart.screenText(compose)); throw it }

    /** Taps until [done]; a tap while the signed-in page is still being replaced is lost. */
    fun tapUntil(text: String, done: () -> Boolean) {
        for (attempt in 1..3) {
            tap(text)
            if (runCatching { compose.waitUntil(5_000, done) }.isSuccess) return
            idle()
        }
    }

    /** Opens a hub row of the 我的 tab. */
    fun hub(text: String) {
        compose.onNode(hasTestTag("profile_hub_list")).performScrollToNode(hasText(text))
        tapUntil(text) { !shows(hasTestTag("profile_hub_list")) }
    }

    /** Signs in from the 我的 tab and opens the hub's 账号验证 row. */
    /** The first 开始考试 on the page, the captcha stand-in confirmed, five questions answered by [choose], 提交答卷. */
    internal fun takeExam(choose: (ExamUiState.ExamPhase.Answering) -> List<String>) {
        compose.onAllNodes(hasText("开始考试"))[0].performScrollTo()
        tapUntil("开始考试") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val exam = ViewModelProvider(compose.activity)[ExamViewModel::class.java]
        // the attempt starts on the main looper, run here while waiting
        waitFor("questions") { compose.waitForIdle(); exam.uiStateFlow.value?.phase is ExamUiState.ExamPhase.Answering }
        val started = System.currentTimeMillis()
        repeat(5) { index ->
            choose(exam.uiStateFlow.value!!.phase as ExamUiState.ExamPhase.Answering).forEach { tap(it); idle() }
            if (index < 4) tap("下一题")
        }
        await({ System.currentTimeMillis() }, stepMillis = 1_000) { it - started > 6_000 }
        tap("提交答卷")
    }

    fun signInAndVerify(email: String, password: String, name: String) {
        signIn(email, password, name)
        hub("账号验证")
    }

    fun signIn(email: String, password: String, name: String) {
        waitFor("start") { shows("同意并继续") || shows("我的") }
        if (shows("同意并继续")) tap("同意并继续")
        waitFor("tabs") { shows("我的") }
        tap("我的")
        waitFor("profile") { shows("登录 / 注册") }
        tap("登录 / 注册")
        waitFor("login") { shows("邮箱或用户名") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        compose.onAllNodes(hasText("登录") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitFor("signed in") { shows(name) && !shows("邮箱或用户名") }
    }

    companion object {
        const val MIKA = "22222222-2222-4222-8222-222222222222"
        const val DEMO = "11111111-1111-4111-8111-111111111111"
    }
}

/** M4 and X15 from the start: mika has passed etiquette; the comprehensive exam starts behind the captcha stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class MemberExamShellTest : MemberShellSteps() {
    @Before
    @After
    fun resetMikasComprehensiveExam() {
        sql("delete from exam_attempts where user_id = :'u'", "u" to MIKA)
        sql("update profiles set comprehensive_passed_at = null where id = :'u'", "u" to MIKA)
    }

    @Test
    fun comprehensiveExamBehindTheCaptcha() {
        signInAndVerify("mika@xfdm.local", "mika1234", "@mika")
        waitFor("verification") { shows("综合考试") && shows("开始考试") }
        takeExam { listOf(it.currentQuestion.options.first().text) }
        waitFor("exam result") { shows(" / 5") && (shows("恭喜通过综合考试") || shows("很遗憾，未通过")) }
    }
}
