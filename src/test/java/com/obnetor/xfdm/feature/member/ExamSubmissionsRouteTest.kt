package com.obnetor.xfdm.feature.member

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.profile.ExamSubmissionDraft
import com.obnetor.xfdm.data.repository.profile.ExamSubmissionDraftStore
import com.obnetor.xfdm.data.repository.profile.ExamSubmissionRepositoryImpl
import com.obnetor.xfdm.data.supabase.profile.ExamSubmissionResponseParser
import com.obnetor.xfdm.data.supabase.profile.SupabaseExamSubmissionRemoteDataSource
import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus
import com.obnetor.xfdm.domain.usecase.profile.FetchProfilesUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetCurrentProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetExamDataUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetExamRecordUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetPagedRecordsUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileInfoUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSettingsUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetSavedExamsUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamResultUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamRecordUseCase
import com.obnetor.xfdm.feature.exam.DetailState
import com.obnetor.xfdm.feature.exam.ExamSubmissionsRoute
import com.obnetor.xfdm.feature.exam.ExamSubmissionsViewModel
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import io.github.jan.supabase.postgrest.postgrest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** M5 from the contribution route: the list shows the user's question, its detail opens, and it is withdrawn there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExamSubmissionsRouteTest {
    @get:Rule val compose = createComposeRule()
    private val backend = MemberBackend()

    @Before
    @After
    fun removeDemosSubmissions() {
        sql("delete from exam_question_submissions where user_id = :'u'", "u" to DEMO)
        backend.signOut()
    }

    @Test
    fun listDetailWithdrawFromTheRoute() {
        backend.signIn("demo@xfdm.local", "demo1234")
        val submissions = ExamSubmissionRepositoryImpl(
            SupabaseExamSubmissionRemoteDataSource(backend.client.postgrest, ExamSubmissionResponseParser()),
            ExamSubmissionDraftStore(backend.dataStore),
        )
        val body = "哪部作品的主角是一位会魔法的少女？"
        runBlocking {
            GetProfileInfoUseCase(submissions).getProfileInfo(ExamSubmissionDraft(
                body = body, optionTexts = listOf("星海旅人", "雨后森林", "魔法少女小圆", "深夜食堂物语"),
                correctOption = "C", explanation = "小圆是魔法少女作品。",
            ))
        }
        val viewModel = ExamSubmissionsViewModel(
            GetProfileInfoUseCase(submissions), GetPagedRecordsUseCase(submissions), GetProfileSettingsUseCase(submissions),
            UpdateExamRecordUseCase(submissions), GetExamRecordUseCase(submissions), FetchProfilesUseCase(submissions),
            GetSavedExamsUseCase(submissions), SubmitExamResultUseCase(submissions), GetExamDataUseCase(submissions),
            GetCurrentProfileUseCase(backend.profiles),
        )
        compose.setContent { ExamSubmissionsRoute(onBack = {}, sessionKey = 1, viewModel = viewModel) }

        await({ compose.waitForIdle(); compose.onAllNodesWithText(body).fetchSemanticsNodes().size }) { it == 1 }
        compose.onNodeWithText("待审核").assertExists()
        compose.onNodeWithText(body).performClick()
        await({ compose.waitForIdle(); viewModel.uiState.value.detail }) { it is DetailState.Content }
        compose.onNodeWithText("投稿详情").assertExists()
        compose.onNodeWithText("魔法少女小圆").assertExists()

        compose.onNodeWithText("撤回投稿").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        compose.onNodeWithText("确认撤回").performClick()
        await({ compose.waitForIdle(); viewModel.uiState.value.detail }) {
            (it as? DetailState.Content)?.submission?.status == ExamSubmissionStatus.Withdrawn
        }
        compose.waitForIdle()
        compose.onNodeWithText("已撤回").assertExists()
    }

    private companion object {
        const val DEMO = "11111111-1111-4111-8111-111111111111"
    }
}
