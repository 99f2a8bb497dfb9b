/*
 * Tests the comprehensive exam for the MIKA account. ExamViewModel first passes a captcha dialog
 * shown on a Robolectric activity, then starts an attempt on the server, takes answers and submits
 * them for a score. Tests find the dialog with ShadowAlertDialog and confirm or dismiss it, while
 * MemberBackend.await drives the main looper as the state is polled. A second test seeds a failed
 * attempt through psql to check that cooldown and lock windows decide the result before any
 * captcha appears. Each test is bracketed by deleting the account's attempts and clearing its pass
 * time.
 */
package com.obnetor.xfdm.feature.member

import android.app.Activity
import android.content.DialogInterface
import com.obnetor.xfdm.core.security.GTCaptcha4GeetestClient
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.usecase.profile.GetCurrentProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamAttemptUseCase
import com.obnetor.xfdm.feature.exam.AttemptResult
import com.obnetor.xfdm.feature.exam.ExamUiState
import com.obnetor.xfdm.feature.exam.ExamViewModel
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExamViewModelTest {
    private val backend = MemberBackend()
    /**
     * A bare activity, set up once per test instance, that only hosts the captcha dialog.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun viewModel() = ExamViewModel(
        GTCaptcha4GeetestClient(), UpdateExamPartUseCase(backend.profiles), SaveExamPartUseCase(backend.profiles),
        SubmitExamAttemptUseCase(backend.profiles),
    )

    @Before
    @After
    fun resetMikasComprehensiveExam() {
        sql("delete from exam_attempts where user_id = :'u'", "u" to MIKA)
        sql("update profiles set comprehensive_passed_at = null where id = :'u'", "u" to MIKA)
        backend.signOut()
    }

    /** The captcha stand-in's dialog: confirm it, or close it. */
    private fun answerCaptcha(confirm: Boolean) {
        // isShowing skips a dialog that was already dismissed earlier in the same test.
        val dialog = await({ ShadowAlertDialog.getLatestAlertDialog() }) { it != null && it.isShowing }!!
        if (confirm) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else dialog.dismiss()
    }

    @Test
    fun comprehensiveExamBehindCaptchaStartAnswerSubmitResult() {
        backend.signIn("mika@xfdm.local", "mika1234")
        val viewModel = viewModel()

        // closing the captcha closes the exam
        viewModel.startExam(ProfileExamPart.Comprehensive, null, null, null)
        viewModel.presentCaptcha(activity)
        answerCaptcha(confirm = false)
        // A null state means no exam is in progress.
        await({ viewModel.uiStateFlow.value }) { it == null }

        // passing it starts an attempt of five questions
        viewModel.startExam(ProfileExamPart.Comprehensive, null, null, null)
        viewModel.presentCaptcha(activity)
        answerCaptcha(confirm = true)
        // Wall-clock start, used to hold the submit back until enough time has passed.
        val started = System.currentTimeMillis()
        val answering = await({ viewModel.uiStateFlow.value?.phase }) { it is ExamUiState.ExamPhase.Answering } as ExamUiState.ExamPhase.Answering
        assertEquals(5, answering.questionCount)

        // one answer given, four left empty: four of five are needed to pass
        val first = answering.currentQuestion
        // Only the first question gets an answer, its first option, so at most one point of five
        // can be scored.
        viewModel.toggleOption(first.id, first.options.first().id)
        viewModel.nextQuestion()
        // Steps the looper one second per turn until more than 6 s of real time have passed since
        // the attempt began.
        await({ System.currentTimeMillis() }, stepMillis = 1_000) { it - started > 6_000 }
        viewModel.submit()
        val result = await({ viewModel.uiStateFlow.value?.phase }) { it is ExamUiState.ExamPhase.Result } as ExamUiState.ExamPhase.Result
        val scored = result.outcome as? AttemptResult.Scored ?: error(result.outcome.toString())
        assertFalse(scored.passed)
        assertEquals(5, scored.maxScore)
        // Every point not scored has a review entry, whether the question was answered wrong or
        // left empty.
        assertEquals(scored.maxScore - scored.score, scored.wrongReviews.size)
        // A failed attempt comes with a 600 s cooldown.
        assertEquals(600, scored.cooldownSeconds)

        // beginning again too soon: the server's cooldown answer reads as the cooldown
        viewModel.requestCaptchaAgain()
        viewModel.presentCaptcha(activity)
        answerCaptcha(confirm = true)
        val again = await({ viewModel.uiStateFlow.value?.phase }) { it is ExamUiState.ExamPhase.Result } as ExamUiState.ExamPhase.Result
        // Blocked rather than Scored: the server refused to start a new attempt.
        assertEquals("in_cooldown", (again.outcome as AttemptResult.Blocked).code)
    }

    @Test
    fun cooldownAfterAFailureAndLockComeBeforeTheCaptcha() {
        backend.signIn("mika@xfdm.local", "mika1234")
        // Seeds an attempt submitted now, scored 1 of 5 and not passed, with no lock.
        sql("insert into exam_attempts (user_id, part, question_ids, started_at, deadline_at, submitted_at, score, max_score, passed) " +
            "values (:'u', 'comprehensive', '{}', now() - interval '1 minute', now() + interval '9 minutes', now(), 1, 5, false)", "u" to MIKA)
        // The profile is read after the insert, so its cooldown and lock fields reflect the seeded
        // attempt.
        val status = runBlocking { GetCurrentProfileUseCase(backend.profiles).getCurrentProfile() }!!
        assertNull(status.comprehensiveLockedUntil)

        val cooling = viewModel()
        // startExam decides synchronously from the times it is given, so the Result state is
        // already there without running the looper.
        cooling.startExam(ProfileExamPart.Comprehensive, status.comprehensiveCooldownUntil, status.comprehensiveLockedUntil, null)
        val blocked = (cooling.uiStateFlow.value!!.phase as ExamUiState.ExamPhase.Result).outcome as AttemptResult.Blocked
        assertEquals("in_cooldown", blocked.code)
        // A range rather than an exact value, because the seconds that have passed since the
        // seeded submit reduce the remaining wait.
        assertTrue(blocked.retryAfterSeconds!! in 500..600)

        // a lock in force wins over the cooldown; a lock already past is ignored
        val locked = viewModel()
        // The lock end is passed as ISO-8601 text from Instant.toString, one hour ahead, along
        // with its reason.
        locked.startExam(ProfileExamPart.Comprehensive, null, Instant.now().plusSeconds(3600).toString(), "too_many_failures")
        assertTrue((locked.uiStateFlow.value!!.phase as ExamUiState.ExamPhase.Result).outcome is AttemptResult.Locked)
        val expired = viewModel()
        // A lock that ended a minute ago leaves the flow at the captcha step.
        expired.startExam(ProfileExamPart.Comprehensive, null, Instant.now().minusSeconds(60).toString(), "too_many_failures")
        assertTrue(expired.uiStateFlow.value!!.phase is ExamUiState.ExamPhase.Captcha)
    }

    private companion object {
        const val MIKA = "22222222-2222-4222-8222-222222222222"
    }
}
