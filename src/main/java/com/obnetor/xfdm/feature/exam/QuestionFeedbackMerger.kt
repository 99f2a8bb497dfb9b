/*
 * Turns exam feedback into review items, numbering each by its question's 1-based position in the
 * question list and ordering them by that number.
 */
package com.obnetor.xfdm.feature.exam

import app.profile.ProfileExamFeedback
import app.profile.ProfileExamQuestion

internal object QuestionFeedbackMerger {
    fun merge(
        questions: List<ProfileExamQuestion>,
        feedback: List<ProfileExamFeedback>,
    ): List<WrongReview> {
        // If question ids repeat, toMap and associate keep the last pair, so the later index and
        // body win.
        val numberById = questions
            .mapIndexed { index, question -> question.id to index + 1 }
            .toMap()
        val bodyById = questions.associate { question -> question.id to question.body }
        // Feedback whose question id is not found gets number 0 and an empty body, so it sorts
        // first; feedback for the third, then the first question comes out as 1, 3.
        return feedback.map { item ->
            WrongReview(
                questionNumber = numberById[item.questionId] ?: 0,
                body = bodyById[item.questionId].orEmpty(),
                correctAnswer = item.correctAnswer,
                hint = item.hint,
            )
        }.sortedBy { it.questionNumber }
    }
}
