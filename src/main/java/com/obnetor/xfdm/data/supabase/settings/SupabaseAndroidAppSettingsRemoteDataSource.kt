/*
 * Fetches app settings by calling the get_android_app_settings database function through the
 * injected Postgrest client. It first copies the request into its serializable parameter form. The
 * response body is returned as a raw string without parsing.
 */
package com.obnetor.xfdm.data.supabase.settings

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject

class SupabaseAndroidAppSettingsRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest
) : SettingsRemoteSource {
    override suspend fun fetchRaw(settings: AndroidAppSettingsRequest): String {
        // Nothing here catches failures, so any error raised by the rpc call reaches the caller.
        return postgrest.rpc(
            function = "get_android_app_settings",
            parameters = AndroidAppSettingsRpcParams(
                channel = settings.channel,
                versionCode = settings.versionCode,
                platform = settings.platform,
            ),
        ).data
    }
}
