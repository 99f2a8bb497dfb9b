package com.obnetor.appupdate

import android.app.Activity
import app.update.AppUpdate
import kotlinx.coroutines.flow.StateFlow

/** Downloads, verifies and installs an offered update; the states reach the UI through [state]. */
internal interface AppUpdateGateway {
    val state: StateFlow<UpdateState>

    fun start(update: AppUpdate)

    fun onPermissionSettingsReturned()

    fun launchInstallConfirmation(activity: Activity)

    fun launchInstallPermissionSettings(activity: Activity)

    fun retry()

    fun cancel()
}
