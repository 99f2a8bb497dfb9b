/*
 * Runs one exam session: a captcha, then a captcha-proof request, then starting an attempt, a
 * timed answering phase, a submit and a result screen. The UI reads one nullable state flow and
 * receives one-off events, such as Close, through a channel. startExam opens the captcha phase,
 * presentCaptcha shows the captcha, and a success leads through onCaptchaToken, beginAttempt and
 * resumeAttempt to startTimer. submit, called by the user or by the timer at zero, moves the state
 * to a result. The attempt id, the fallback start time, the last shown captcha token and the timer
 * job are shared mutable fields, and close() and restart() reset them.
 */
package com.obnetor.xfdm.feature.exam

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.profile.ExamResult
import app.profile.ProfileExamAnswer
import app.profile.ProfileExamAttempt
import app.profile.ProfileExamCaptchaToken
import app.profile.ProofResult
import app.profile.SubmitResult
import app.timestamps.IsoTimestampParser
import com.obnetor.xfdm.core.security.ActivityGuard
import com.obnetor.xfdm.core.security.CaptchaResult
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileExamQuestionType
import com.obnetor.xfdm.domain.usecase.profile.SaveExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamAttemptUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Every use case is called inside viewModelScope, so pending calls are cancelled when the
 * ViewModel is cleared.
 */
@HiltViewModel
internal class ExamViewModel @Inject constructor(
    private val geetestCaptchaClient: ActivityGuard,
    private val verifyExamCaptcha: UpdateExamPartUseCase,
    private val startExamAttempt: SaveExamPartUseCase,
    private val submitExamAttempt: SubmitExamAttemptUseCase,
) : ViewModel() {

    /**
     * A null state means no exam is open. setPhase and most actions do nothing while it is null.
     */
    private val _uiState = MutableStateFlow<ExamUiState?>(null)
    val uiStateFlow: StateFlow<ExamUiState?> = _uiState.asStateFlow()

    /**
     * With a buffered channel, trySend in close() can queue Close while no collector is active.
     * receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<ExamEvent>(Channel.BUFFERED)
    val events: Flow<ExamEvent> = _events.receiveAsFlow()

    /**
     * Every time calculation reads this clock, so elapsed time, remaining time and cooldowns share
     * one source.
     */
    private var currentClock: () -> Long = { System.currentTimeMillis() }

    private var timerJob: Job? = null
    /**
     * Holds the captchaLaunchToken the captcha was last shown for. The value 0 means none yet.
     */
    private var lastCaptchaToken: Int = 0

    private var attemptId: String? = null
    private var startedAtMs: Long = 0L


    /**
     * Raising the token makes it differ from lastCaptchaToken, so presentCaptcha shows the captcha
     * again. For example, if token 1 was already shown, the token becomes 2.
     */
    fun requestCaptchaAgain() {
        val current = _uiState.value ?: return
        _uiState.value = current.copy(
            phase = ExamUiState.ExamPhase.Captcha(),
            captchaLaunchToken = current.captchaLaunchToken + 1,
        )
    }

    fun startExam(
        part: ProfileExamPart,
        cooldownUntil: String?,
        lockedUntil: String?,
        lockReason: String?
    ) {
        val current = _uiState.value
        // A repeat call for the part already held in state returns here, so a running attempt
        // keeps its timer and answers.
        if (current?.part == part && current?.phase != null) return
        timerJob?.cancel()
        // A lock counts only while its time is still ahead. Past, blank or unparsable times give 0
        // and are dropped.
        val computedLockedUntil =
            lockedUntil?.takeIf { cooldownSecondsFrom(it) > 0 }
        // A lock takes precedence over a cooldown, and a cooldown over a new captcha. The new
        // captcha gets token 1, which differs from the initial lastCaptchaToken of 0.
        _uiState.value = when {
            computedLockedUntil != null -> ExamUiState(
                part = part,
                phase = ExamUiState.ExamPhase.Result(
                    AttemptResult.Locked(part, computedLockedUntil, lockReason)
                ),
                captchaLaunchToken = 0,
            )

            // An end time 90 seconds ahead yields Blocked("in_cooldown", 90).
            cooldownSecondsFrom(cooldownUntil) > 0 -> ExamUiState(
                part = part,
                phase = ExamUiState.ExamPhase.Result(
                    AttemptResult.Blocked("in_cooldown", cooldownSecondsFrom(cooldownUntil))
                ),
                captchaLaunchToken = 0,
            )

            else -> ExamUiState(
                part = part,
                phase = ExamUiState.ExamPhase.Captcha(),
                captchaLaunchToken = 1,
            )
        }
    }

    /**
     * The captcha launches only in the Captcha phase, with no error shown and an unseen token.
     */
    fun presentCaptcha(activity: Activity) {
        val state = _uiState.value
        if (state != null && state.phase is ExamUiState.ExamPhase.Captcha) {
            val captchaPhase = state.phase as ExamUiState.ExamPhase.Captcha
            // The captcha is shown only once per launch token.
            if (captchaPhase.error == null && state.captchaLaunchToken != lastCaptchaToken) {
                // The token is recorded before the coroutine starts, so a second call while the
                // captcha is open launches nothing.
                lastCaptchaToken = state.captchaLaunchToken
                viewModelScope.launch {
                    // A cancel ends the whole session through close(). A failure stores an error
                    // in the Captcha phase, which blocks another launch until retryCaptcha.
                    when (val captchaResult = geetestCaptchaClient.verifyActivity(activity)) {
                        is CaptchaResult.CaptchaSucceeded -> {
                            onCaptchaToken(
                                ProfileExamCaptchaToken(
                                    captchaResult.token.lotNumber,
                                    captchaResult.token.captchaOutput,
                                    captchaResult.token.passToken,
                                    captchaResult.token.genTime
                                )
                            )
                        }

                        CaptchaResult.CaptchaCancelled -> close()

                        is CaptchaResult.CaptchaFailed -> showCaptchaError(
                            captchaResult.code,
                            captchaResult.detail
                        )
                    }
                }
            }
        }
    }

    /**
     * Resetting lastCaptchaToken and raising the token both allow a new launch. The fresh
     * Captcha() also clears any stored error.
     */
    fun retryCaptcha() {
        val current = _uiState.value ?: return
        lastCaptchaToken = 0
        _uiState.value = current.copy(
            phase = ExamUiState.ExamPhase.Captcha(),
            captchaLaunchToken = current.captchaLaunchToken + 1,
        )
    }

    /**
     * Cancelling the timer first stops any further tick from calling submit() for an exam that has
     * already ended.
     */
    fun close() {
        timerJob?.cancel()
        _uiState.value = null
        lastCaptchaToken = 0
        attemptId = null
        startedAtMs = 0L
        _events.trySend(ExamEvent.Close)
    }

    fun nextQuestion() {
        val state = _uiState.value
        val answering = state?.phase as? ExamUiState.ExamPhase.Answering
        // The index stays within the question list because it never moves past the last question.
        if (answering != null && !answering.isLastQuestion) {
            setPhase(answering.copy(currentIndex = answering.currentIndex + 1))
        }
    }

    fun previousQuestion() {
        val state = _uiState.value
        val answering = state?.phase as? ExamUiState.ExamPhase.Answering
        if (answering != null && answering.currentIndex > 0) {
            setPhase(answering.copy(currentIndex = answering.currentIndex - 1))
        }
    }

    /**
     * For a Multi question, the key is toggled. For example, {A} with A gives {}, and {A} with B
     * gives {A,B}. Any other type replaces the set, so {A} with B gives {B}, and picking A again
     * keeps {A}. An unknown question id does nothing.
     */
    fun toggleOption(questionId: Long, optionKey: String) {
        val answering = _uiState.value?.phase as? ExamUiState.ExamPhase.Answering
        val question = answering?.questions?.firstOrNull { it.id == questionId }
        if (answering != null && question != null) {
            val isMulti = question.type == ProfileExamQuestionType.Multi
            val existing = answering.answers[questionId] ?: emptySet()
            val updated = if (isMulti && optionKey in existing) existing - optionKey
            else if (isMulti) existing + optionKey
            else setOf(optionKey)
            setPhase(answering.copy(answers = answering.answers + (questionId to updated)))
        }
    }

    /**
     * restart always opens the Comprehensive part, whatever part was open before.
     */
    fun restart() {
        timerJob?.cancel()
        attemptId = null
        startedAtMs = 0L
        lastCaptchaToken = 0
        _uiState.value = ExamUiState(
            part = ProfileExamPart.Comprehensive,
            phase = ExamUiState.ExamPhase.Captcha(),
            captchaLaunchToken = 1,
        )
    }

    /**
     * Integer division truncates the result. An end time 29.6 s ahead gives 29, and a time already
     * past clamps to 0.
     */
    fun cooldownSecondsFrom(until: String?): Int {
        val parsed = until?.takeIf { it.isNotBlank() }
            ?.let { IsoTimestampParser.parseOrNull(it) }
        return parsed?.let { ((it.toEpochMilli() - currentClock()) / 1000).toInt().coerceAtLeast(0) } ?: 0
    }

    /**
     * This fixed cooldown per part is shown with scored results. It does not come from the server.
     */
    private fun cooldownSeconds(part: ProfileExamPart): Int {
        return when (part) {
            ProfileExamPart.Etiquette -> 120
            ProfileExamPart.Comprehensive -> 600
        }
    }

    /**
     * Only the phase changes here, not the token, so presentCaptcha will not launch again until
     * retryCaptcha or requestCaptchaAgain runs.
     */
    fun showCaptchaError(code: String, message: String?) {
        setPhase(ExamUiState.ExamPhase.Captcha(CaptchaError(code, message)))
    }

    /**
     * While the state is null, this stays null, so a result that arrives after close() does not
     * reopen the exam.
     */
    private fun setPhase(phase: ExamUiState.ExamPhase) {
        _uiState.value = _uiState.value?.copy(phase = phase)
    }

    private fun clockBaseMs(): Long {
        // This is used only when the attempt has no start time. It is fixed on first use so
        // elapsed time keeps growing, and close(), restart() and each started attempt clear it.
        if (startedAtMs == 0L) {
            startedAtMs = currentClock()
        }
        return startedAtMs
    }

    /**
     * The attempt's own start time is used when it has one. For example, a start of 100000 ms and
     * a clock reading of 165500 ms give 65 s.
     */
    private fun elapsedSeconds(attempt: ProfileExamAttempt): Int {
        val base = attempt.startedAtEpochMs ?: clockBaseMs()
        val elapsedMs = currentClock() - base
        return (elapsedMs / 1000).toInt().coerceAtLeast(0)
    }

    private fun resumeAttempt(attempt: ProfileExamAttempt) {
        attemptId = attempt.attemptId
        // This reset makes any fallback base belong to the new attempt, not to an earlier one.
        startedAtMs = 0L
        val elapsed = elapsedSeconds(attempt)
        // A maximum of 600 s with 65 s elapsed leaves 535 s. The minimum flag becomes true once
        // the elapsed time reaches minDurationSeconds.
        val remaining = (attempt.maxDurationSeconds - elapsed).coerceAtLeast(0)
        setPhase(
            ExamUiState.ExamPhase.Answering(
                questions = attempt.questions,
                passRatio = attempt.passRatio,
                answers = emptyMap(),
                currentIndex = 0,
                remainingSeconds = remaining,
                minReached = elapsed >= attempt.minDurationSeconds,
                showExitConfirm = false,
            )
        )
        startTimer(attempt)
    }

    /**
     * Each tick recomputes the time from the clock instead of counting down, so delay drift does
     * not build up. The loop ends once the phase is no longer Answering.
     */
    private fun startTimer(attempt: ProfileExamAttempt) {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                val elapsed = elapsedSeconds(attempt)
                val remaining = (attempt.maxDurationSeconds - elapsed).coerceAtLeast(0)
                val current = _uiState.value
                val answering = current?.phase as? ExamUiState.ExamPhase.Answering ?: return@launch
                // The answering phase is read and written with no suspension in between, so answer
                // or navigation changes made before this tick are kept.
                _uiState.value = _uiState.value?.copy(
                    phase = answering.copy(
                        remainingSeconds = remaining,
                        minReached = elapsed >= attempt.minDurationSeconds,
                    )
                )
                // submit() cancels this same job, and the return ends the loop anyway.
                if (remaining <= 0) {
                    submit()
                    return@launch
                }
                delay(1000)
            }
        }
    }

    fun submit() {
        val state = _uiState.value ?: return
        val answering = state.phase as? ExamUiState.ExamPhase.Answering ?: return
        timerJob?.cancel()
        val attemptId = this.attemptId ?: return
        // Every question gets an entry, and unanswered questions get an empty list. Keys are
        // sorted so the same choices always produce the same order.
        val answers = answering.questions.map { question ->
            ProfileExamAnswer(
                questionId = question.id,
                optionKeys = (answering.answers[question.id] ?: emptySet()).sorted(),
            )
        }
        // Switching to Submitting before the request makes a repeated submit() return early,
        // because the phase is no longer Answering.
        _uiState.value = state.copy(
            phase = ExamUiState.ExamPhase.Submitting
        )
        viewModelScope.launch {
            val nextPhase = when (val result = submitExamAttempt.submitExamAttempt(attemptId, answers)) {
                is ExamResult.Success -> {
                    ExamUiState.ExamPhase.Result(
                        AttemptResult.Scored(
                            part = state.part,
                            passed = result.passed,
                            score = result.score,
                            maxScore = result.maxScore,
                            passRatio = result.passRatio,
                            correctRatio = if (result.maxScore > 0) result.score.toDouble() / result.maxScore.toDouble() else 0.0,
                            reveal = result.feedback.isNotEmpty(),
                            wrongReviews = QuestionFeedbackMerger.merge(answering.questions, result.feedback),
                            cooldownSeconds = cooldownSeconds(state.part),
                        )
                    )
                }
                is ExamResult.Failure -> {
                    // Only the two duration codes get their own results. Every other code becomes
                    // Blocked with no wait time.
                    ExamUiState.ExamPhase.Result(
                        when (result.code) {
                            "too_fast" -> AttemptResult.TooFast
                            "too_slow" -> AttemptResult.TooSlow
                            else -> AttemptResult.Blocked(result.code, null)
                        }
                    )
                }
            }
            setPhase(nextPhase)
        }
    }

    private suspend fun beginAttempt(part: ProfileExamPart, proofId: String) {
        when (val result = startExamAttempt.saveExamPart(part, proofId)) {
            is SubmitResult.Success -> {
                resumeAttempt(result.attempt)
            }
            is SubmitResult.Failure -> {
                // A Locked result needs both the exam_locked code and an end time. Without either,
                // the failure becomes Blocked with the server's retry delay.
                val phase = if (result.code == "exam_locked" && result.lockedUntil != null) {
                    ExamUiState.ExamPhase.Result(
                        AttemptResult.Locked(part, result.lockedUntil, result.lockReason)
                    )
                } else {
                    ExamUiState.ExamPhase.Result(
                        AttemptResult.Blocked(result.code, result.retryAfterSeconds)
                    )
                }
                setPhase(phase)
            }
        }
    }

    fun onCaptchaToken(token: ProfileExamCaptchaToken) {
        val current = _uiState.value ?: return
        // Switching to Starting before the request means presentCaptcha no longer sees the Captcha
        // phase, so the captcha is not launched again.
        _uiState.value = current.copy(phase = ExamUiState.ExamPhase.Starting)
        viewModelScope.launch {
            when (val result = verifyExamCaptcha.updateExamPart(current.part, token)) {
                is ProofResult.ProofSuccess -> {
                    // The part is taken from the state captured before the request, not from the
                    // state at the time the reply arrives.
                    beginAttempt(current.part, result.proofId)
                }

                is ProofResult.ProofFailure -> {
                    showCaptchaError(result.code, result.reason)
                }
            }
        }
    }

    override fun onCleared() {
        timerJob?.cancel()
        super.onCleared()
    }

    /**
     * The exit prompt can be shown only during answering. In any other phase, this call does
     * nothing.
     */
    fun showExitConfirm() {
        val state = _uiState.value ?: return
        val answering = state.phase as? ExamUiState.ExamPhase.Answering
        if (answering != null) {
            setPhase(answering.copy(showExitConfirm = true))
        }
    }

    fun hideExitConfirm() {
        val state = _uiState.value ?: return
        val answering = state.phase as? ExamUiState.ExamPhase.Answering
        if (answering != null) {
            setPhase(answering.copy(showExitConfirm = false))
        }
    }
}
