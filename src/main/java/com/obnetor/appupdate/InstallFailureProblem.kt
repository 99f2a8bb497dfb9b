/*
 * Immutable pairing of a problem code, string error code and severity for one install failure.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemSeverity

internal data class InstallFailureProblem(
    val code: ProblemCode,
    val errorCode: String,
    val severity: ProblemSeverity,
)
