package com.obnetor.xfdm.core.observability

/**
 * App 问题 App Feature -> 问题功能 App operator -> 导致问题的操作 App error code -> app 的错误码
 */
data class AppProblem(
    val feature: ProblemFeature,
    val operation: ProblemOperation,
    val code: ProblemCode,
    val severity: ProblemSeverity,
    val recovery: ProblemRecovery,
    val context: ProblemContext = ProblemContext.empty(),
)
