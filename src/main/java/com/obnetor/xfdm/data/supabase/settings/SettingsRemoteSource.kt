package com.obnetor.xfdm.data.supabase.settings

/** Fetches the remote android app settings for a client profile, as raw JSON. */
interface SettingsRemoteSource {
    suspend fun fetchRaw(settings: AndroidAppSettingsRequest): String
}
