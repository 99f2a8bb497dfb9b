/*
 * Keeps ad display frequency counters in a Preferences DataStore: a current session id with
 * per-placement session counts, per-placement last-shown times, and a stored date with an overall
 * daily count plus per-placement daily counts. insertPlacement records one showing inside a single
 * edit transaction, resetting session counts when the session id changes and daily counts when the
 * stored date differs from the given date. deletePlacement performs only the session switch.
 * getPlacements reads the current values once and turns them into an AdFrequencyState.
 */
package com.obnetor.xfdm.data.local.ad

import dravovex.AdFrequencyState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.Instant
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class DataStoreAdFrequencyLocalDataSource @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) : AdPlacementDao {
    override suspend fun getPlacements(): AdFrequencyState {
        // first() takes the value stored right now and then stops collecting, so later edits are
        // not observed.
        val prefs = dataStore.data.first()

        return readSnapshot(prefs)
    }

    override suspend fun insertPlacement(
        placement: AdPlacementCode,
        sessionId: String,
        shownAt: Instant,
        localDate: LocalDate,
    ) {
        // A blank id throws IllegalArgumentException before anything is written.
        require(sessionId.isNotBlank())
        dataStore.edit { prefs ->
            // A new session id clears the per-session counters
            if (prefs[SESSION_ID_KEY] != sessionId) {
                prefs[SESSION_ID_KEY] = sessionId
                AdPlacementCode.entries.forEach { entry -> prefs.remove(sessionCountKey(entry)) }
            }
            // A missing count counts as 0, so the first showing of a placement in a session stores
            // 1.
            prefs[sessionCountKey(placement)] = (prefs[sessionCountKey(placement)] ?: 0) + 1
            prefs[lastShownAtKey(placement)] = shownAt.toEpochMilli()
            // Read before the next line overwrites it. A missing or unparseable date gives null,
            // which never equals localDate, so the else branch resets the counters.
            val storedDate = prefs[FULLSCREEN_DAILY_DATE_KEY]?.parseStoredDate()
            prefs[FULLSCREEN_DAILY_DATE_KEY] = localDate.toString()
            // Same day: increment the daily counters; a new day restarts them at 1
            if (storedDate == localDate) {
                prefs[FULLSCREEN_DAILY_COUNT_KEY] = (prefs[FULLSCREEN_DAILY_COUNT_KEY] ?: 0) + 1
                prefs[dailyCountKey(placement)] = (prefs[dailyCountKey(placement)] ?: 0) + 1
            } else {
                prefs[FULLSCREEN_DAILY_COUNT_KEY] = 1
                // All placements' daily counts are cleared, not just this one's. Example: counts
                // of 3 and 2 yesterday become a single entry of 1 today for the shown placement.
                AdPlacementCode.entries.forEach { entry -> prefs.remove(dailyCountKey(entry)) }
                prefs[dailyCountKey(placement)] = 1
            }
        }
    }

    /**
     * With the same id this changes nothing. With a new id it stores the id and clears the session
     * counts. Daily counts and timestamps are left as they are.
     */
    override suspend fun deletePlacement(sessionId: String) {
        require(sessionId.isNotBlank())
        dataStore.edit { prefs ->
            if (prefs[SESSION_ID_KEY] != sessionId) {
                prefs[SESSION_ID_KEY] = sessionId
                AdPlacementCode.entries.forEach { entry -> prefs.remove(sessionCountKey(entry)) }
            }
        }
    }

    /**
     * Placements with no stored key are left out of the maps rather than mapped to 0. Stored
     * negative counts come back as 0.
     */
    private fun readSnapshot(prefs: Preferences): AdFrequencyState = AdFrequencyState(
        sessionId = prefs[SESSION_ID_KEY],
        sessionShownCounts = AdPlacementCode.entries.mapNotNull { entry ->
            prefs[sessionCountKey(entry)]?.let { entry to it.coerceAtLeast(0) }
        }.toMap(),
        lastShownAt = AdPlacementCode.entries.mapNotNull { entry ->
            prefs[lastShownAtKey(entry)]?.let { millis ->
                runCatching { Instant.ofEpochMilli(millis) }.getOrNull()?.let { entry to it }
            }
        }.toMap(),
        dailyDate = prefs[FULLSCREEN_DAILY_DATE_KEY]?.parseStoredDate(),
        dailyCount = (prefs[FULLSCREEN_DAILY_COUNT_KEY] ?: 0).coerceAtLeast(0),
        placementDailyCounts = AdPlacementCode.entries.mapNotNull { entry ->
            prefs[dailyCountKey(entry)]?.let { entry to it.coerceAtLeast(0) }
        }.toMap(),
    )

    /**
     * LocalDate.toString writes ISO yyyy-MM-dd, which LocalDate.parse reads back. Any other text
     * makes parse throw, and this returns null.
     */
    private fun String.parseStoredDate(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

    companion object {
        private val SESSION_ID_KEY = stringPreferencesKey("ad_session_id")
        private val FULLSCREEN_DAILY_DATE_KEY = stringPreferencesKey("ad_fullscreen_daily_date")
        private val FULLSCREEN_DAILY_COUNT_KEY = intPreferencesKey("ad_fullscreen_daily_count")

        // Each key name includes placement.wireValue, so each placement gets its own entry as long
        // as the wire values differ.
        fun lastShownAtKey(placement: AdPlacementCode) =
            longPreferencesKey("ad_last_shown_at_${placement.wireValue}")

        fun dailyCountKey(placement: AdPlacementCode) =
            intPreferencesKey("ad_daily_count_${placement.wireValue}")

        fun sessionCountKey(placement: AdPlacementCode) =
            intPreferencesKey("ad_session_count_${placement.wireValue}")
    }
}
