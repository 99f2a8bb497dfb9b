/*
 * Decodes raw JSON into an AndroidAdConfigDto using its own configured Json instance, then
 * converts the result to a RemoteAndroidAdConfig.
 */
package com.obnetor.xfdm.data.supabase.ad

import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Decodes a raw JSON document into a [RemoteAndroidAdConfig].
 */
class AndroidAdConfigResponseParser @Inject constructor() {
    private val json = Json { configureJson(this) }

    fun parseRawJson(rawJson: String): RemoteAndroidAdConfig =
        json.decodeFromString(AndroidAdConfigDto.serializer(), rawJson).toRemote()

    private fun configureJson(builder: JsonBuilder) {
        // Unknown keys are skipped rather than failing the decode, but malformed JSON or missing
        // required fields still throw.
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = false
    }
}
