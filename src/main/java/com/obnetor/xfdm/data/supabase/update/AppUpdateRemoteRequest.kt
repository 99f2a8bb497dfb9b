/*
 * Gathers the inputs of an update check; the data source copies each field into the RPC
 * parameters, sending installationId as the device ID.
 */
package com.obnetor.xfdm.data.supabase.update

import com.obnetor.xfdm.domain.model.update.AppUpdateChannel

data class AppUpdateRemoteRequest(
    val installationId: String,
    val currentVersionCode: Int,
    val sdkInt: Int,
    val channel: AppUpdateChannel,
    val recoveryReason: String?,
    val applicationId: String?,
)
