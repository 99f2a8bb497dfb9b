package com.obnetor.xfdm.feature.member

import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obnetor.xfdm.core.security.GTCaptcha4GeetestClient
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.usecase.profile.SaveExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateProfileTagsUseCase
import com.obnetor.xfdm.feature.exam.ExamRoute
import com.obnetor.xfdm.feature.exam.ExamUiState
import com.obnetor.xfdm.feature.exam.ExamViewModel
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** M4 from the exam route: the page asks for the captcha, shows the questions, takes the answers and shows the score. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExamRouteTest {
    @get:Rule val compose = createComposeRule()
    private val backend = MemberBackend()

    @Before
    @After
    fun resetMikasComprehensiveExam() {
        sql("delete from exam_attempts where user_id = :'u'", "u" to MIKA)
        sql("update profiles set comprehensive_passed_at = null where id = :'u'", "u" to MIKA)
        backend.signOut()
    }

    @Test
    fun comprehensiveExamFromItsRoute() {
        backend.signIn("mika@xfdm.local", "mika1234")
        val viewModel = ExamViewModel(
            GTCaptcha4GeetestClient(), UpdateExamPartUseCase(backend.profiles), SaveExamPartUseCase(backend.profiles),
            UpdateProfileTagsUseCase(backend.profiles),
        )
        compose.setContent { ExamRoute(part = ProfileExamPart.Comprehensive, onClose = {}, viewModel = viewModel) }

        // the route opens the captcha stand-in by itself; passing it starts the attempt
        compose.onNodeWithText("开始前，请完成拼图验证").assertExists()
        val dialog = await({ compose.waitForIdle(); ShadowAlertDialog.getLatestAlertDialog() }) { it != null && it.isShowing }!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await({ compose.waitForIdle(); viewModel.uiStateFlow.value?.phase }) { it is ExamUiState.ExamPhase.Answering }
        val started = System.currentTimeMillis()

        // the first option of every question, page by page
        repeat(5) { index ->
            val answering = viewModel.uiStateFlow.value!!.phase as ExamUiState.ExamPhase.Answering
            compose.onNodeWithText(answering.currentQuestion.body).assertExists()
            compose.onNodeWithText(answering.currentQuestion.options.first().text).performClick()
            // the buttons take one tap per 600 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            if (index < 4) compose.onNodeWithText("下一题").performClick()
        }
        await({ System.currentTimeMillis() }, stepMillis = 1_000) { it - started > 6_000 }
        compose.onNodeWithText("提交答卷").performClick()

        // the result page shows the score out of five
        await({ compose.waitForIdle(); viewModel.uiStateFlow.value?.phase }) { it is ExamUiState.ExamPhase.Result }
        compose.waitForIdle()
        compose.onNodeWithText(" / 5").assertExists()
        assertTrue(
            compose.onAllNodesWithText("恭喜通过综合考试").fetchSemanticsNodes().size +
                compose.onAllNodesWithText("很遗憾，未通过").fetchSemanticsNodes().size == 1,
        )
    }

    private companion object {
        const val MIKA = "22222222-2222-4222-8222-222222222222"
    }
}
