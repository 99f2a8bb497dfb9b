/*
 * Display states for a verification step: passed, actionable, or idle.
 */
package com.obnetor.xfdm.feature.profile

internal enum class VerificationStepState {
    Passed,
    Actionable,
    Idle
}
