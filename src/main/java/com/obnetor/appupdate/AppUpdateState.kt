/*
 * Models an app-update check as a closed set of states: Idle and Checking, then outcomes that
 * carry the found AppUpdate, or an epoch-second time for the next check or retry along with the
 * failure.
 */
package com.obnetor.appupdate

import app.update.AppUpdate
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckFailure
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason

sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data class Checking(val reason: AppUpdateCheckReason) : AppUpdateState
    data class UpToDate(val nextCheckAtEpochSeconds: Long) : AppUpdateState
    data class Required(val update: AppUpdate) : AppUpdateState
    data class OptionalAvailable(val update: AppUpdate) : AppUpdateState
    data class ServiceUnavailable(
        val retryAtEpochSeconds: Long,
        val failure: AppUpdateCheckFailure,
    ) : AppUpdateState
    data class Blocked(val update: AppUpdate) : AppUpdateState
}
