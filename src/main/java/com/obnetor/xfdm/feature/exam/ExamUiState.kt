/*
 * Models the exam screen as a part, a captchaLaunchToken and a sealed phase: starting, answering,
 * submitting, result or captcha. Answering stores answers keyed by question id, and its derived
 * properties are recomputed on every read.
 */
package com.obnetor.xfdm.feature.exam

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import app.profile.ProfileExamQuestion

internal data class ExamUiState(
    val part: ProfileExamPart,
    val phase: ExamPhase,
    val captchaLaunchToken: Int,
) {
    sealed interface ExamPhase {
        data object Starting : ExamPhase
        data class Answering(
            val questions: List<ProfileExamQuestion>,
            val passRatio: Double,
            val answers: Map<Long, Set<String>>,
            val currentIndex: Int,
            val remainingSeconds: Int,
            val minReached: Boolean,
            val showExitConfirm: Boolean,
        ) : ExamPhase {
            /**
             * Throws if currentIndex is outside 0..lastIndex, so Answering needs a non-empty
             * questions list.
             */
            val currentQuestion: ProfileExamQuestion get() = questions[currentIndex]
            /**
             * A question with no map entry reads as an empty set, the same as a cleared answer.
             */
            val currentAnswerSet: Set<String> get() = answers[currentQuestion.id].orEmpty()
            val questionCount: Int get() = questions.size
            val isLastQuestion: Boolean get() = currentIndex == questions.lastIndex

            val hasCurrentAnswers: Boolean
                get() = currentAnswerSet.isNotEmpty()

            /**
             * True for an empty question list, since all() holds vacuously.
             */
            val allQuestionsAnswered: Boolean
                get() = questions.all { answers[it.id].orEmpty().isNotEmpty() }
        }
        data object Submitting : ExamPhase
        data class Result(val outcome: AttemptResult) : ExamPhase
        data class Captcha(val error: CaptchaError? = null) : ExamPhase
    }
}
