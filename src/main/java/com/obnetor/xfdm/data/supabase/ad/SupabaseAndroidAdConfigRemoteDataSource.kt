/*
 * Fetches the Android ad config through one Postgrest RPC, copying the request's three fields into
 * the RPC parameters.
 */
package com.obnetor.xfdm.data.supabase.ad

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject

class SupabaseAndroidAdConfigRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
) : AdRemoteSource {
    override suspend fun fetchAdConfig(configRequest: AndroidAdConfigRequest): String {
        val response = postgrest.rpc(
            function = "get_android_ad_config",
            parameters = AndroidAdConfigRpcParams(
                channel = configRequest.channel,
                versionCode = configRequest.versionCode,
                platform = configRequest.platform,
            ),
        )
        // The body comes back as raw text, unparsed; decoding it is left to the caller.
        return response.data
    }
}
