/*
 * Extension helpers map observability init results to a boolean and a user profile to a
 * ProblemAccount. Each internal extension delegates to one private function.
 */
package com.obnetor.appupdate

import app.session.UserProfile
import com.obnetor.xfdm.core.observability.InitResult
import com.obnetor.xfdm.core.observability.ProblemAccount
import com.obnetor.xfdm.core.observability.ReporterInitResult

internal fun InitResult.blocksStartup(): Boolean {
    return isBlockingInterruption(this)
}

internal fun ReporterInitResult.blocksStartup(): Boolean {
    return isBlockingProblem(this)
}

internal fun UserProfile.toDiagnostic(): ProblemAccount {
    return buildDiagnostic(this)
}

/**
 * Returns true only for Initialized or AlreadyInitialized; every other result yields false.
 */
private fun isBlockingInterruption(result: InitResult): Boolean {
    return result is InitResult.Initialized || result is InitResult.AlreadyInitialized
}

private fun isBlockingProblem(state: ReporterInitResult): Boolean {
    return state is ReporterInitResult.Initialized || state is ReporterInitResult.AlreadyInitialized
}

/**
 * The id is converted with toString, and the email is copied unchanged.
 */
private fun buildDiagnostic(profile: UserProfile): ProblemAccount {
    val userId = profile.id.toString()
    return ProblemAccount(
        userId = userId,
        email = profile.email,
    )
}
