/*
 * Decodes JSON arrays into domain values: anime rows become a DiscoverPage via toPage, tag rows
 * become their tag strings, and both go through one Json instance built per parser.
 */
package com.obnetor.xfdm.data.supabase.discover

import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import discover.DiscoverPage

class DiscoverResponseParser @Inject constructor() {

    private val json = Json {
        configureJson()
    }

    fun parseAnimeRows(rawJson: String): DiscoverPage =
        json.decodeFromString(
            ListSerializer(DiscoverAnimeRowDto.serializer()),
            rawJson,
        ).toPage()

    /**
     * An empty array gives an empty list; text that is not a JSON array of such rows makes
     * decodeFromString throw.
     */
    fun parseMetaTags(rawJson: String): List<String> =
        json.decodeFromString(
            ListSerializer(AnimeMetaTagRow.serializer()),
            rawJson,
        ).map { it.tag }

    // Skips unknown keys, leaves out nulls and writes default values.
    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
}
