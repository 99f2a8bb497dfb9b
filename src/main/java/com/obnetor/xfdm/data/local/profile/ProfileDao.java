/*
 * Declares storage operations for per-profile data, keyed by a profile id string. They cover reads
 * of the summary, state and recent history, writes of badges, playback checkpoints, progress
 * flags, watch records and watch history, and single-field updates. Every method except
 * observeProfile takes a raw Continuation and returns Object, which is how Kotlin suspend
 * functions look from Java, so callers must run them inside a coroutine. observeProfile returns a
 * Flow instead, so its data arrives through collection rather than a single call.
 */
package com.obnetor.xfdm.data.local.profile;

import history.WatchHistorySummary;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import playback.PlaybackEpisode;

import records.WatchRecord;

public interface ProfileDao {
    Object clearProfileHistory(String profileId, Continuation continuation);

    Object deleteProfileBadges(String profileId, Continuation continuation);

    Object getProfileSummary(String profileId, Continuation continuation);

    Object getProfileState(String profileId, Continuation continuation);

    Object getRecentHistory(String profileId, Continuation continuation);

    Object removeProfileEntries(String profileId, Continuation continuation);

    /**
     * The raw List parameter carries no element type, so nothing here checks the badge type at
     * compile time.
     */
    Object saveBadgeList(String profileId, List badges, long syncedAt, Continuation continuation);

    /**
     * Stores an episode's playback position in milliseconds, together with the trigger that caused
     * the checkpoint and the sync time.
     */
    Object saveCheckpoint(String profileId, PlaybackEpisode episode, long positionMs, PlayProgressCheckpointTrigger trigger, long syncedAt, Continuation continuation);

    Object saveProgressFlag(String profileId, PlaybackEpisode episode, long syncedAt, boolean flag, Continuation continuation);

    /**
     * This is the only write that takes no explicit profile id; the record and the sync time are
     * its only inputs.
     */
    Object saveRecord(WatchRecord record, long syncedAt, Continuation continuation);

    Object saveWatchHistory(String profileId, WatchHistorySummary summary, List items, long syncedAt, Continuation continuation);

    Object updateProfileCount(String profileId, long count, Continuation continuation);

    Object updateProfileLastSeen(String profileId, long lastSeen, Continuation continuation);

    Object updateProfileName(String profileId, String name, Continuation continuation);

    Object updateProfilePage(String profileId, long watchTime, long syncedAt, Continuation continuation);

    Object updateProfileProgress(String profileId, int position, int total, Continuation continuation);

    Object updateProfileRange(String profileId, int start, int count, Continuation continuation);

    Object updateProfileTimestamp(String profileId, long timestamp, Continuation continuation);

    Object updateProfileWatchTime(String profileId, long watchTime, Continuation continuation);

    /**
     * This is not a suspend call: it returns a Flow at once, with no Continuation parameter.
     */
    Flow observeProfile(String profileId);
}
