/*
 * Decodes a JSON array of ad rows into AdMaterialDto values and converts each to RemoteAdMaterial,
 * keeping their order.
 */
package com.obnetor.xfdm.data.supabase.ad

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import javax.inject.Inject

class AdMaterialResponseParser @Inject constructor() {
    private val json = Json {
        // Extra columns in a row are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun parseMaterials(rawJson: String): List<RemoteAdMaterial> {
        // Malformed JSON or a missing required field throws here.
        return json.decodeFromString(ListSerializer(AdMaterialDto.serializer()), rawJson)
            .map { it.toRemote() }
    }
}
