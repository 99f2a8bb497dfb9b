/*
 * Holds one wrongly answered question with its correct answers and an optional hint.
 */
package com.obnetor.xfdm.feature.exam

data class WrongReview(
    val questionNumber: Int,
    val body: String,
    val correctAnswer: List<String>,
    val hint: String?,
)
