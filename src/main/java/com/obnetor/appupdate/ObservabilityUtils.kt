package com.obnetor.appupdate

import app.session.UserProfile
import com.obnetor.xfdm.core.observability.InitResult
import com.obnetor.xfdm.core.observability.ProblemAccount
import com.obnetor.xfdm.core.observability.SetupState

internal fun interruptionBlocksStartup(result: InitResult): Boolean {
    return isBlockingInterruption(result)
}

internal fun problemBlocksStartup(state: SetupState): Boolean {
    return isBlockingProblem(state)
}

internal fun UserProfile.toDiagnostic(): ProblemAccount {
    return buildDiagnostic(this)
}

/**
 * A fresh initialization and an already-initialized result both count; any other result does not.
 */
private fun isBlockingInterruption(result: InitResult): Boolean {
    return result is InitResult.Initialized || result is InitResult.AlreadyInitialized
}

private fun isBlockingProblem(state: SetupState): Boolean {
    return state is SetupState.Initialized || state is SetupState.AlreadyInitialized
}

/**
 * The numeric id becomes its string form; email is passed through unchanged.
 */
private fun buildDiagnostic(profile: UserProfile): ProblemAccount {
    val userId = profile.id.toString()
    return ProblemAccount(
        id = userId,
        email = profile.email,
    )
}
