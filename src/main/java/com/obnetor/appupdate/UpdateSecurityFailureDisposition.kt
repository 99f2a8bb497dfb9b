/*
 * Carries the outcome of mapping an update failure: a stable code string, a user message, retry
 * eligibility and reporting metadata, where reportCode may be null.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemSeverity

internal data class UpdateSecurityFailureDisposition(
    val code: String,
    val message: String,
    val recoverable: Boolean,
    val reportCode: ProblemCode?,
    val severity: ProblemSeverity,
    val recovery: ProblemRecovery,
)
