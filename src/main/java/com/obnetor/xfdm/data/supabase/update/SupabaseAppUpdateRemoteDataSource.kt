/*
 * Checks for app updates by calling a Postgrest database function and parsing its reply.
 * checkUpdate maps the request into RPC parameters, awaits the call, then passes the raw result
 * data and the current epoch second to the parser. It keeps no state beyond its two injected
 * collaborators.
 */
package com.obnetor.xfdm.data.supabase.update

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseAppUpdateRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val responseParser: AppUpdateResponseParser,
) : UpdateRemoteSource {
    override suspend fun checkUpdate(
        request: AppUpdateRemoteRequest,
    ): AppUpdateRemoteResponse {
        // Errors from the RPC are not caught here, so they reach the caller of checkUpdate.
        val result = postgrest
            .rpc(
                function = CHECK_UPDATE_FUNCTION,
                parameters = CheckAppUpdateRpcParams(
                    deviceId = request.installationId,
                    currentVersionCode = request.currentVersionCode,
                    sdkInt = request.sdkInt,
                    channel = request.channel.rpcValue,
                    recoveryReason = request.recoveryReason,
                    applicationId = request.applicationId,
                ),
            )

        // The clock is read only after the RPC returns, so the time given to the parser marks when
        // the reply arrived.
        return responseParser.parse(
            result.data,
            Instant.now().epochSecond,
        )
    }

    private companion object {
        const val CHECK_UPDATE_FUNCTION = "check_app_update"
    }
}
