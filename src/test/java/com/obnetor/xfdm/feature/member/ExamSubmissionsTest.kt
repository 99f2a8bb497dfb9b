/*
 * Exercises question contributions for the DEMO account against the test backend. A repository is
 * built from the Supabase remote source and a DataStore draft store, and ExamSubmissionsViewModel
 * is wired with every profile use case over it. One test walks the screen's flow: eligibility,
 * compose, submit, list, detail and withdraw, including a withdraw refused after a version bump
 * made through psql. The other checks local draft validation and the server's hourly limit. Each
 * test starts and ends by deleting the account's submissions and signing out, so rows from one
 * never count toward the other's limit.
 */
package com.obnetor.xfdm.feature.member

import app.profile.ExamDraftValidator
import app.profile.ExamSubmissionDraft
import app.profile.SubmissionResult
import com.obnetor.xfdm.data.repository.profile.ExamSubmissionDraftStore
import com.obnetor.xfdm.data.repository.profile.ExamSubmissionRepositoryImpl
import com.obnetor.xfdm.data.supabase.profile.ExamSubmissionResponseParser
import com.obnetor.xfdm.data.supabase.profile.SupabaseExamSubmissionRemoteDataSource
import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus
import com.obnetor.xfdm.domain.model.profile.ExamSubmissionValidationError
import com.obnetor.xfdm.domain.usecase.profile.SetContributorVisibilityUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetCurrentProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ReviseSubmissionUseCase
import com.obnetor.xfdm.feature.exam.DetailState
import com.obnetor.xfdm.feature.exam.EligibilityStatus
import com.obnetor.xfdm.feature.exam.ExamSubmissionsUiState.ExamRoute
import com.obnetor.xfdm.feature.exam.ExamSubmissionsViewModel
import com.obnetor.xfdm.feature.exam.ListContent
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.domain.usecase.profile.ClearDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.WithdrawSubmissionUseCase
import com.obnetor.xfdm.domain.usecase.profile.ListMySubmissionsUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamQuestionUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSettingsUseCase
import com.obnetor.xfdm.domain.usecase.profile.LoadDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveDraftUseCase
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExamSubmissionsTest {
    /**
     * Each test instance builds its own backend and client. The DataStore behind drafts comes from
     * it.
     */
    private val backend = MemberBackend()
    private val submissions = ExamSubmissionRepositoryImpl(
        SupabaseExamSubmissionRemoteDataSource(backend.client.postgrest, ExamSubmissionResponseParser()),
        ExamSubmissionDraftStore(backend.dataStore),
    )
    /**
     * A draft that passes validation, with four distinct options and C marked correct.
     */
    private val draft = ExamSubmissionDraft(
        body = "哪部作品的主角是一位会魔法的少女？", optionTexts = listOf("星海旅人", "雨后森林", "魔法少女小圆", "深夜食堂物语"),
        correctOption = "C", explanation = "小圆是魔法少女作品。",
    )

    /**
     * Runs both before and after each test. The rate limit counts existing rows, so rows left over
     * would change later results.
     */
    @Before
    @After
    fun removeDemosSubmissions() {
        sql("delete from exam_question_submissions where user_id = :'u'", "u" to DEMO)
        backend.signOut()
    }

    @Test
    fun contributeQuestionWriteListDetailWithdraw() {
        backend.signIn("demo@xfdm.local", "demo1234")
        val viewModel = ExamSubmissionsViewModel(
            SubmitExamQuestionUseCase(submissions), ListMySubmissionsUseCase(submissions), GetProfileSettingsUseCase(submissions),
            ReviseSubmissionUseCase(submissions), WithdrawSubmissionUseCase(submissions), SetContributorVisibilityUseCase(submissions),
            LoadDraftUseCase(submissions), SaveDraftUseCase(submissions), ClearDraftUseCase(submissions),
            GetCurrentProfileUseCase(backend.profiles),
        )
        // Reads the stored draft straight from the store, bypassing the view model, so the saving
        // can be observed.
        val saved = { runBlocking { LoadDraftUseCase(submissions).loadDraft() } }
        // demo is verified and passed both exams, so writing is open
        viewModel.start(1, null)
        // Waits for eligibility and the first list load together, so later list changes arrive as
        // updates.
        await({ viewModel.uiState.value }) { it.eligibility == EligibilityStatus.Open && it.list is ListContent.Content }

        // write: the draft is kept while editing, then submitted
        viewModel.beginComposing()
        viewModel.updateDraft { draft }
        // The view model saves the edited draft asynchronously, so this polls the store until it
        // matches.
        await(saved) { it == draft }
        viewModel.submit()
        // A successful submit routes to the detail screen with the created submission.
        val submitted = await({ viewModel.uiState.value }) { it.route == ExamRoute.Detail && it.detail is DetailState.Content }
        val submission = (submitted.detail as DetailState.Content).submission
        assertEquals(ExamSubmissionStatus.Pending, submission.status)
        // Options come back keyed A to D, in the order of optionTexts.
        assertEquals(listOf("A", "B", "C", "D"), submission.options.map { it.key })
        // Submitting clears the stored draft.
        assertNull(saved())

        // listed, shown, withdrawn
        await({ viewModel.uiState.value.list }) { (it as? ListContent.Content)?.submissions?.map { s -> s.id } == listOf(submission.id) }
        viewModel.openDetail(submission.id)
        await({ viewModel.uiState.value.detail }) { (it as? DetailState.Content)?.submission?.body == draft.body }
        // changed elsewhere meanwhile: the withdraw is refused and the fresh copy shown with the notice
        sql("update exam_question_submissions set version = version + 1 where id = :'s'", "s" to submission.id)
        viewModel.withdraw()
        await({ viewModel.uiState.value.detail }) { (it as? DetailState.Content)?.actionError?.text == "内容刚被其他操作更新过，已为你刷新最新状态" }
        viewModel.withdraw()
        await({ viewModel.uiState.value.detail }) { (it as? DetailState.Content)?.submission?.status == ExamSubmissionStatus.Withdrawn }

        // a revision left for a new question: the new form starts empty, not with the revised question
        viewModel.beginRevising(submission)
        viewModel.beginComposing()
        assertEquals(ExamSubmissionDraft(), viewModel.uiState.value.form?.draft)
    }

    @Test
    fun contributionLimits(): Unit = runBlocking {
        // Four faults at once are reported in a fixed order: a short body, the empty third option,
        // the duplicated 是, and a blank explanation.
        val errors = ExamDraftValidator.validateDraft(draft.copy(body = "太短", optionTexts = listOf("是", "是", "", "否"), explanation = " "))
        assertEquals(
            listOf(ExamSubmissionValidationError.BodyTooShort, ExamSubmissionValidationError.OptionEmpty,
                ExamSubmissionValidationError.OptionDuplicated, ExamSubmissionValidationError.ExplanationTooShort),
            errors,
        )
        assertTrue(ExamDraftValidator.validateDraft(draft).isEmpty())

        // ten submissions within an hour are the most the server takes
        backend.signIn("demo@xfdm.local", "demo1234")
        // generate_series inserts ten rows directly, with submission keys limit-1 to limit-10. The
        // next submit through the use case is then over the limit.
        sql("insert into exam_question_submissions (user_id, submission_key, body, options, correct_option) " +
            "select :'u', 'limit-' || n, '题目' || n || '的内容', '[]', 'A' from generate_series(1, 10) n", "u" to DEMO)
        // The cast fails the test unless the server refused the submission.
        val limited = SubmitExamQuestionUseCase(submissions).submit(draft) as SubmissionResult.Failure
        assertEquals("rate_limited", limited.code)
        // All ten rows were inserted just now, so the reported wait is the full hour, 3600 s.
        assertEquals(3600, limited.retryAfterSeconds)
    }

    private companion object {
        const val DEMO = "11111111-1111-4111-8111-111111111111"
    }
}
