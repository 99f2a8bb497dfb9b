/*
 * Each outcome of an exam-part attempt is one case of a sealed set, so a `when` over it must
 * handle both data-free objects, Blocked, Locked and Scored.
 */
package com.obnetor.xfdm.feature.exam

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

internal sealed interface AttemptResult {
    data object TooFast : AttemptResult
    data object TooSlow : AttemptResult
    data class Blocked(val code: String, val retryAfterSeconds: Int? = null) : AttemptResult
    data class Locked(
        val part: ProfileExamPart,
        val lockedUntil: String,
        val reason: String?,
    ) : AttemptResult
    /**
     * Scored keeps the raw score and maxScore next to separate pass and correct ratios, plus a
     * cooldown in seconds.
     */
    data class Scored(
        val part: ProfileExamPart,
        val passed: Boolean,
        val score: Int,
        val maxScore: Int,
        val passRatio: Double,
        val correctRatio: Double,
        val reveal: Boolean,
        val wrongReviews: List<WrongReview>,
        val cooldownSeconds: Int,
    ) : AttemptResult
}
