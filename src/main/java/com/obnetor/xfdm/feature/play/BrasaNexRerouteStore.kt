/*
 * Saves one pending feedback submission into a SavedStateHandle, one field per fixed string key,
 * and rebuilds it later. save writes every field, load reads them back and checks them, and clear
 * removes every key. The Instant is split into two Long keys, seconds and nanos. isHls is kept as
 * the text "true" or "false", and any other stored value reads back as null.
 */
package com.obnetor.xfdm.feature.play

import androidx.lifecycle.SavedStateHandle

import app.brasanex.SubmitBrasaNexInput

import com.obnetor.xfdm.domain.model.feedback.FeedbackRouteMode
import com.obnetor.xfdm.domain.model.play.BrasaNexReason

import java.time.Instant

internal class BrasaNexRerouteStore(private val handle: SavedStateHandle) : PlaybackStore {

    override fun save(input: SubmitBrasaNexInput) {
        handle[RerouteKey.EpisodeId] = input.episodeId
        handle[RerouteKey.Reason] = input.reason.code
        handle[RerouteKey.Description] = input.description
        handle[RerouteKey.ClientSubmissionId] = input.clientSubmissionId
        // A null occurredAt writes null to both time keys, and load only rebuilds a time when both
        // are present.
        handle[RerouteKey.OccurredAtSeconds] = input.occurredAt?.epochSecond
        handle[RerouteKey.OccurredAtNanos] = input.occurredAt?.nano?.toLong()
        handle[RerouteKey.ClientPlatform] = input.clientPlatform
        handle[RerouteKey.ClientVersion] = input.clientVersion
        handle[RerouteKey.PlayerCode] = input.playerCode
        handle[RerouteKey.IsHls] = input.isHls?.toString()
        handle[RerouteKey.FollowUpOf] = input.followUpOf
    }

    override fun load(): SubmitBrasaNexInput? {
        // With no episode id stored, load returns null without clearing the other keys.
        val episodeId = handle.get<Long>(RerouteKey.EpisodeId) ?: return null
        val reason = BrasaNexReason.parse(handle[RerouteKey.Reason])
        val clientSubmissionId = handle.get<String>(RerouteKey.ClientSubmissionId)
        // A non-positive id, an unparsable reason or a blank submission id clears every key, so a
        // bad entry is not read again.
        if (episodeId <= 0 || reason == null || clientSubmissionId.isNullOrBlank()) {
            clear()
            return null
        }
        val occurredAtSeconds = handle.get<Long>(RerouteKey.OccurredAtSeconds)
        val occurredAtNanos = handle.get<Long>(RerouteKey.OccurredAtNanos)
        val description = handle.get<String>(RerouteKey.Description)
        val occurredAt =
            if (occurredAtSeconds != null && occurredAtNanos != null) {
                // For example, seconds 100 and nanos 5 give 100.000000005 seconds past the epoch.
                Instant.ofEpochSecond(occurredAtSeconds, occurredAtNanos)
            } else {
                null
            }
        // If no platform was stored, "android" is used.
        val clientPlatform = handle.get<String>(RerouteKey.ClientPlatform) ?: "android"
        val clientVersion = handle.get<String>(RerouteKey.ClientVersion)
        val playerCode = handle.get<String>(RerouteKey.PlayerCode)
        val isHls =
            when (handle.get<String>(RerouteKey.IsHls)) {
                "true" -> true
                "false" -> false
                else -> null
            }
        val followUpOf = handle.get<String>(RerouteKey.FollowUpOf)
        // The rebuilt input always passes null for the tenth argument and FeedbackRouteMode.Check,
        // whatever was saved.
        return SubmitBrasaNexInput(
            episodeId = episodeId,
            reason = reason,
            description = description,
            clientSubmissionId = clientSubmissionId,
            occurredAt = occurredAt,
            clientPlatform = clientPlatform,
            clientVersion = clientVersion,
            playerCode = playerCode,
            isHls = isHls,
            null,
            followUpOf = followUpOf,
            FeedbackRouteMode.Check,
        )
    }

    override fun clear() {
        // Only keys in all are removed, so any new key must be added to that list or it outlives
        // clear.
        RerouteKey.all.forEach { handle.remove<Any?>(it) }
    }

    private companion object {
        private object RerouteKey {
            const val EpisodeId = "episode_feedback_reroute.episode_id"
            const val Reason = "episode_feedback_reroute.reason"
            const val Description = "episode_feedback_reroute.description"
            const val ClientSubmissionId = "episode_feedback_reroute.client_submission_id"
            const val OccurredAtSeconds = "episode_feedback_reroute.occurred_at_seconds"
            const val OccurredAtNanos = "episode_feedback_reroute.occurred_at_nanos"
            const val ClientPlatform = "episode_feedback_reroute.client_platform"
            const val ClientVersion = "episode_feedback_reroute.client_version"
            const val PlayerCode = "episode_feedback_reroute.player_code"
            const val IsHls = "episode_feedback_reroute.is_hls"
            const val FollowUpOf = "episode_feedback_reroute.follow_up_of"
            val all = listOf(
                EpisodeId,
                Reason,
                Description,
                ClientSubmissionId,
                OccurredAtSeconds,
                OccurredAtNanos,
                ClientPlatform,
                ClientVersion,
                PlayerCode,
                IsHls,
                FollowUpOf,
            )
        }
    }
}
