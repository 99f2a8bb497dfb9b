/*
 * Merges optional episode reference ids into a copy of a JSON object, adding each one only when it
 * is present.
 */
package com.obnetor.xfdm.data.supabase.feedback

import app.feedback.ProductFeedbackEpisodeRefs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

internal fun withReferenceIds(
    base: JsonObject,
    refs: ProductFeedbackEpisodeRefs?,
): JsonObject {
    // Null refs, or a null result from normalize, return base itself rather than a copy.
    val normalized = refs?.normalize() ?: return base
    return kotlinx.serialization.json.buildJsonObject {
        base.forEach { (key, value) ->
            put(key, value)
        }
        normalized.animeId?.let { put("ref_anime_id", it) }
        normalized.episodeId?.let { put("ref_episode_id", it) }
        // The player code keeps at most its first 64 characters.
        normalized.playerCode?.let { put("ref_player_code", it.take(64)) }
    }
}
