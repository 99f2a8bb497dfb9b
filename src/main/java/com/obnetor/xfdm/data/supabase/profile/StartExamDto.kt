package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 开启一次考试返回的结果与题目集 */
@Serializable
data class StartExamDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after_seconds")
    val retryAfterSeconds: Int? = null,
    @SerialName("retry_after")
    val retryAfter: Int? = null,
    @SerialName("locked_until")
    val lockedUntil: String? = null,
    val reason: String? = null,
    @SerialName("attempt_id")
    val attemptId: String? = null,
    val part: String? = null,
    @SerialName("pass_ratio")
    val passRatio: Double = 0.8,
    val questions: List<ExamQuestionDto> = emptyList(),
    @SerialName("min_duration_seconds")
    val minDurationSeconds: Int = 30,
    @SerialName("max_duration_seconds")
    val maxDurationSeconds: Int = 600,
    @SerialName("started_at")
    val startedAt: String? = null,
    @SerialName("deadline_at")
    val deadlineAt: String? = null
)
