/*
 * Describes one exam attempt: its part, questions, pass ratio and allowed duration range in
 * seconds.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

data class ProfileExamAttempt(
    val attemptId: String,
    val part: ProfileExamPart,
    val passRatio: Double,
    val questions: List<ProfileExamQuestion>,
    val minDurationSeconds: Int,
    val maxDurationSeconds: Int,
    val startedAtEpochMs: Long?,
    val deadlineAtEpochMs: Long?,
)
