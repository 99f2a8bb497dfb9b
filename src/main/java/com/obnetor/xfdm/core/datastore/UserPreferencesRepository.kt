/*
 * Keeps the app's settings in a Preferences DataStore and exposes each one as a Flow that fills in
 * a default for a missing key. Reads go through either dataStore.safeDataFlow or an inline catch
 * that swaps a read IOException for empty preferences, then map keys through `?:` defaults or an
 * enum's fromStoredValue parser. Each suspend setter runs a single dataStore.edit, so the flows
 * re-emit after the write commits. A few values live only in MutableStateFlows and last as long as
 * this instance. Some keys are shared: player speed and the enhancement on-flag are written by
 * setPlayerSettings but also read by their own flows, and two older keys are only read as
 * fallbacks.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

@Singleton
class UserPreferencesRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Emits false until a consent value has been written, including after a fresh install.
     */
    val crashReportingConsentFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[crashReportingConsentKey] ?: false
    }
    val personalizedAdsConsentFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[personalizedAdsConsentKey] ?: false
    }
    /**
     * True if either consent is on: crash off plus ads on gives true, and only both off gives
     * false.
     */
    val crashReportingAllowedFlow: Flow<Boolean> = combine(
        crashReportingConsentFlow,
        personalizedAdsConsentFlow,
    ) { crashEnabled, personalizedAdsEnabled ->
        crashEnabled || personalizedAdsEnabled
    }
    /**
     * Emits the raw stored number, null until acceptPrivacyPolicy runs and null again after
     * withdrawPrivacyPolicyConsent removes it.
     */
    val privacyPolicyAcceptedVersionFlow: Flow<Int?> = dataStore.safeDataFlow.map { preferences ->
        preferences[privacyPolicyAcceptedVersionKey]
    }
    /**
     * A read IOException emits empty preferences, so fromStoredValue receives null and yields its
     * fallback. Any other error is rethrown to the collector.
     */
    val themeModeFlow: Flow<XfdmThemeMode> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) emit(emptyPreferences()) else throw throwable
        }
        .map { preferences ->
            XfdmThemeMode.fromStoredValue(preferences[themeModeKey])
        }
    /**
     * Never null: resolveNavigationBarStyle falls back to an older boolean key and then to
     * Default.
     */
    val navigationBarStyleFlow: Flow<XfdmNavigationBarStyle> = dataStore.safeDataFlow.map { preferences ->
        preferences.resolveNavigationBarStyle()
    }
    /**
     * Reads the flag that migrateLegacyPrivacyConsent sets once it has switched ad consent on.
     */
    val personalizedAdsDefaultMigratedFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[personalizedAdsDefaultMigratedKey] ?: false
    }
    val playerLandscapeChromeHintFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[playerLandscapeChromeHintSeenKey] ?: false
    }
    /**
     * Reads the same key that setPlayerSettings writes from settings.speed, with the same 1.0f
     * default as buildPlayerSettings, so both views agree.
     */
    val playerSpeedFlow: Flow<Float> = dataStore.safeDataFlow.map { preferences ->
        preferences[playerSpeedKey] ?: 1.0f
    }
    /**
     * The declared type allows null, so a missing or unrecognised stored channel can reach the
     * collector as null, not as a default channel.
     */
    val appUpdateChannelFlow: Flow<XfdmAppUpdateChannel?> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) emit(emptyPreferences()) else throw throwable
        }
        .map { preferences ->
            XfdmAppUpdateChannel.fromStoredValue(preferences[appUpdateChannelKey])
        }
    /**
     * The date is null and the ID set is empty when nothing has been suppressed; both come from
     * the same snapshot, so they always match.
     */
    val homePopupAnnouncementSuppressionFlow: Flow<HomePopupAnnouncementSuppression> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) emit(emptyPreferences()) else throw throwable
        }
        .map { preferences ->
            HomePopupAnnouncementSuppression(
                preferences[homePopupSuppressionDateKey],
                preferences[homePopupSuppressionIdsKey].orEmpty(),
            )
        }
    /**
     * An empty string means no version has been recorded, because setWhatsNewLastSeenVersion never
     * stores a blank value.
     */
    val whatsNewLastSeenVersionFlow: Flow<String> = dataStore.safeDataFlow.map { preferences ->
        preferences[whatsNewLastSeenVersionKey].orEmpty()
    }
    val playerLockHls1080pFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[playerLockHls1080pKey] ?: false
    }
    val clientTrustEnforcementModeFlow: Flow<XfdmClientTrustEnforcementMode?> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) emit(emptyPreferences()) else throw throwable
        }
        .map { preferences ->
            XfdmClientTrustEnforcementMode.fromStoredValue(preferences[clientTrustEnforcementModeKey])
        }
    val mediaCacheLevelFlow: Flow<XfdmMediaCacheLevel> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) emit(emptyPreferences()) else throw throwable
        }
        .map { preferences ->
            XfdmMediaCacheLevel.fromStoredValue(preferences[mediaCacheLevelKey])
        }
    val onlineMediaCacheWifiOnlyFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[onlineMediaCacheWifiOnlyKey] ?: false
    }
    /**
     * Unlike most boolean settings here, this one defaults to true when unset.
     */
    val playerDoubleTapSideSeekFlow: Flow<Boolean> =
        dataStore.safeDataFlow.map { preferences -> preferences[playerDoubleTapSideSeekKey] ?: true }
    /**
     * Process-lifetime flag: markRefreshNeeded sets it to true and nothing in this class sets it
     * back to false.
     */
    private val _refreshNeededFlow = MutableStateFlow(false)
    val refreshNeededFlow: StateFlow<Boolean> = _refreshNeededFlow.asStateFlow()

    /**
     * Defaults to true, so downloads are Wi-Fi-only until the user turns this off.
     */
    val offlineDownloadsWifiOnlyFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[offlineDownloadsWifiOnlyKey] ?: true
    }
    // A missing key defaults to 3; stored values are clamped to 1..5.
    val offlineDownloadsMaxParallelFlow: Flow<Int> = dataStore.safeDataFlow.map { preferences ->
        (preferences[offlineDownloadsMaxParallelKey] ?: 3).coerceIn(1, 5)
    }
    /**
     * Held in memory: a one-time permission to download over cellular despite the Wi-Fi-only
     * setting, cleared whenever that setting is stored.
     */
    private val _cellularOfflineDownloadsAllowedFlow = MutableStateFlow(false)
    val cellularOfflineDownloadsAllowedFlow: StateFlow<Boolean> = _cellularOfflineDownloadsAllowedFlow.asStateFlow()
    private val _offlineDownloadsWifiOnlyPromptSuppressedFlow = MutableStateFlow(false)
    val offlineDownloadsWifiOnlyPromptSuppressedFlow: StateFlow<Boolean> =
        _offlineDownloadsWifiOnlyPromptSuppressedFlow.asStateFlow()
    /**
     * True only when setPlayerSettings last saved a mode other than Off; false before any player
     * settings are saved.
     */
    val playerVideoEnhancementFlow: Flow<Boolean> = dataStore.safeDataFlow.map { preferences ->
        preferences[playerVideoEnhancementOnKey] ?: false
    }
    /**
     * Builds the whole settings object from one snapshot, so every field comes from the same
     * stored state.
     */
    val playerSettingsFlow: Flow<XfdmPlayerSettings> = dataStore.data
        .catch { throwable ->
            if (throwable is IOException) emit(emptyPreferences()) else throw throwable
        }
        .map { preferences ->
            preferences.buildPlayerSettings()
        }
    /**
     * Entries come back in stored order, oldest block first, as blockDanmakuLocally appends new
     * IDs at the end.
     */
    val danmakuLocalBlocklistFlow: Flow<List<Long>> = dataStore.safeDataFlow.map { preferences ->
        preferences.parseDanmakuBlocklist()
    }
    val danmakuLocalReportedIdsFlow: Flow<Set<String>> = dataStore.safeDataFlow.map { preferences ->
        preferences[danmakuLocalReportedIdsKey].orEmpty()
    }

    suspend fun setPersonalizedAdsConsent(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[personalizedAdsConsentKey] = enabled
        }
    }

    suspend fun setCrashReportingConsent(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[crashReportingConsentKey] = enabled
        }
    }

    /**
     * Runs only until it has succeeded once: the migrated flag stops repeat runs, so a later user
     * choice to turn ads off is not overwritten.
     */
    suspend fun migrateLegacyPrivacyConsent() {
        dataStore.edit { preferences ->
            if (preferences[personalizedAdsDefaultMigratedKey] == true) {
                return@edit
            }
            // With no accepted policy nothing is written, not even the flag, so the migration is
            // tried again on the next call.
            if (preferences[privacyPolicyAcceptedVersionKey] != null) {
                preferences[personalizedAdsConsentKey] = true
                // Set in the same edit as the consent, so the two keys are committed together or
                // not at all.
                preferences[personalizedAdsDefaultMigratedKey] = true
            }
        }
    }

    /** The consent screen's accept also turns on crash and problem reporting, which the withdrawal clears. */
    suspend fun acceptPrivacyPolicy() {
        // Both keys are written in one edit, so no collector sees the policy accepted without
        // crash reporting on.
        dataStore.edit { preferences ->
            preferences[privacyPolicyAcceptedVersionKey] = currentPrivacyPolicyVersion
            // Personalized ads consent is not touched, so it keeps whatever value it had.
            preferences[crashReportingConsentKey] = true
        }
    }

    /**
     * Removing the version, not writing zero, makes privacyPolicyAcceptedVersionFlow emit null
     * again.
     */
    suspend fun withdrawPrivacyPolicyConsent() {
        dataStore.edit { preferences ->
            preferences.remove(privacyPolicyAcceptedVersionKey)
            preferences[crashReportingConsentKey] = false
            // The migrated flag is kept, so a later acceptance does not switch ads back on through
            // migrateLegacyPrivacyConsent.
            preferences[personalizedAdsConsentKey] = false
        }
    }

    /**
     * Enums are stored by their constant name. Renaming a constant changes the string
     * fromStoredValue receives for values already on disk.
     */
    suspend fun setThemeMode(mode: XfdmThemeMode) {
        dataStore.edit { preferences ->
            preferences[themeModeKey] = mode.storedValue
        }
    }

    /**
     * The older liquid-glass boolean is left in place; it stops mattering because
     * resolveNavigationBarStyle uses a stored style that fromStoredValue recognises before looking
     * at it.
     */
    suspend fun setNavigationBarStyle(style: XfdmNavigationBarStyle) {
        dataStore.edit { preferences ->
            preferences[navigationBarStyleKey] = style.storedValue
        }
    }

    suspend fun markPlayerLandscapeChromeHintSeen() {
        dataStore.edit { preferences ->
            preferences[playerLandscapeChromeHintSeenKey] = true
        }
    }

    suspend fun setAppUpdateChannel(channel: XfdmAppUpdateChannel) {
        dataStore.edit { preferences ->
            preferences[appUpdateChannelKey] = channel.storedValue
        }
    }

    /**
     * Keeps at most one day and one announcement: homePopupAnnouncementSuppressionFlow pairs them
     * for collectors.
     */
    suspend fun suppressHomePopupAnnouncementForDay(dayKey: String, announcementId: String) {
        val normalizedDayKey = dayKey.trim()
        val normalizedAnnouncementId = announcementId.trim()
        // Blank input after trimming changes nothing, so a prior suppression stays in place.
        if (normalizedDayKey.isEmpty() || normalizedAnnouncementId.isEmpty()) return

        dataStore.edit { preferences ->
            preferences[homePopupSuppressionDateKey] = normalizedDayKey
            // Replaces the set, not adds to it: suppressing "b" after "a" on the same day leaves
            // only "b" stored.
            preferences[homePopupSuppressionIdsKey] = setOf(normalizedAnnouncementId)
        }
    }

    suspend fun setWhatsNewLastSeenVersion(versionName: String) {
        val normalized = versionName.trim()
        // Ignoring blanks keeps the flow's empty string meaning nothing has been recorded.
        if (normalized.isEmpty()) return
        dataStore.edit { preferences ->
            preferences[whatsNewLastSeenVersionKey] = normalized
        }
    }

    suspend fun setPlayerLockHls1080p(locked: Boolean) {
        dataStore.edit { preferences ->
            preferences[playerLockHls1080pKey] = locked
        }
    }

    /**
     * 设置客户端信任校验的生效模式。
     * 写入 `debug_client_trust_enforcement_mode`。
     */
    suspend fun setClientTrustEnforcementMode(mode: XfdmClientTrustEnforcementMode) {
        dataStore.edit { preferences ->
            preferences[clientTrustEnforcementModeKey] = mode.storedValue
        }
    }

    suspend fun setMediaCacheLevel(level: XfdmMediaCacheLevel) {
        dataStore.edit { preferences ->
            preferences[mediaCacheLevelKey] = level.storedValue
        }
    }

    suspend fun setOnlineMediaCacheWifiOnly(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[onlineMediaCacheWifiOnlyKey] = enabled
        }
    }

    suspend fun setOfflineDownloadsWifiOnly(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[offlineDownloadsWifiOnlyKey] = enabled
        }
        // Runs after the edit returns, so a failed write leaves any one-time cellular allowance in
        // place; a successful write of either value clears it.
        _cellularOfflineDownloadsAllowedFlow.value = false
    }

    /**
     * Only changes memory; the stored Wi-Fi-only setting is not changed.
     */
    fun allowCellularOfflineDownloads(enabled: Boolean) {
        _cellularOfflineDownloadsAllowedFlow.value = enabled
    }

    // Stops asking about cellular downloads for the rest of this process.
    fun suppressOfflineDownloadsWifiOnlyPrompt() {
        _offlineDownloadsWifiOnlyPromptSuppressedFlow.value = true
    }

    /**
     * Stored unclamped; offlineDownloadsMaxParallelFlow clamps on read, so 8 reads back as 5 and 0
     * as 1.
     */
    suspend fun setOfflineDownloadsMaxParallel(maxParallel: Int) {
        dataStore.edit { preferences ->
            preferences[offlineDownloadsMaxParallelKey] = maxParallel
        }
    }

    suspend fun setPlayerDoubleTapSideSeek(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[playerDoubleTapSideSeekKey] = enabled
        }
    }

    suspend fun setPlayerSettings(settings: XfdmPlayerSettings) {
        // Every field is written in one edit, so readers never see a mix of old and new settings.
        dataStore.edit { preferences ->
            preferences[playerDanmakuOnKey] = settings.danmakuOn
            preferences[playerDanmakuOpacityKey] = settings.danmakuOpacity
            preferences[playerSkipHeadTailKey] = settings.skipHeadTail
            preferences[playerSpeedKey] = settings.speed
            // Derived from the mode so the boolean that playerVideoEnhancementFlow reads stays in
            // step with the stored mode.
            preferences[playerVideoEnhancementOnKey] = settings.videoEnhancementMode != XfdmVideoEnhancementMode.Off
            preferences[playerVideoEnhancementModeKey] = settings.videoEnhancementMode.storedValue
            preferences[playerExternalDanmakuOnKey] = settings.externalDanmakuOn
            preferences[playerAutoNextKey] = settings.autoNext
            preferences[playerAutoPictureInPictureKey] = settings.autoPictureInPicture
            preferences[playerDanmakuShowTopKey] = settings.danmakuShowTop
            preferences[playerDanmakuShowBottomKey] = settings.danmakuShowBottom
            preferences[playerDanmakuShowScrollKey] = settings.danmakuShowScroll
            preferences[playerDanmakuDensityKey] = settings.danmakuDensity.storedValue
            preferences[playerDanmakuTextSizeKey] = settings.danmakuTextSize.storedValue
            preferences[playerDanmakuDisplayAreaKey] = settings.danmakuDisplayArea.storedValue
            // Drops the older protect-subtitles key; the display area is written in the same edit,
            // so readDanmakuDisplayArea now always finds a saved value.
            preferences.remove(playerDanmakuProtectSubtitlesKey)
            preferences[playerDanmakuHitSelectKey] = settings.danmakuHitSelectEnabled
            preferences[playerLongPressSpeedKey] = settings.longPressSpeed.storedValue
            preferences[playerVideoAspectKey] = settings.videoAspect.storedValue
        }
    }

    /**
     * The read and write happen inside one edit transform, so each call builds on the list left by
     * the previous one.
     */
    suspend fun blockDanmakuLocally(danmakuId: Long) {
        dataStore.edit { preferences ->
            val next = preferences.parseDanmakuBlocklist()
                .filterNot { it == danmakuId }
                .plus(danmakuId)
                .takeLast(500)
            // Stored as one comma-separated string, such as "1,3,2", which parseDanmakuBlocklist
            // reads back.
            preferences[danmakuLocalBlocklistKey] = next.joinToString(",")
        }
    }

    /**
     * Set union, so reporting the same ID twice stores it once; this set has no size cap, unlike
     * the blocklist.
     */
    suspend fun markDanmakuReported(danmakuId: Long) {
        dataStore.edit { preferences ->
            preferences[danmakuLocalReportedIdsKey] = preferences[danmakuLocalReportedIdsKey].orEmpty()
                .plus(danmakuId.toString())
        }
    }

    /**
     * Setting true again when already true does not emit, because StateFlow skips equal values.
     */
    fun markRefreshNeeded() {
        _refreshNeededFlow.value = true
    }

    /**
     * Each missing key gets its default here, so empty preferences (also what a read IOException
     * yields) give a complete default settings object.
     */
    private fun Preferences.buildPlayerSettings(): XfdmPlayerSettings {
        return XfdmPlayerSettings(
            danmakuOn = this[playerDanmakuOnKey] ?: true,
            danmakuOpacity = this[playerDanmakuOpacityKey] ?: 0.8f,
            skipHeadTail = this[playerSkipHeadTailKey] ?: false,
            speed = this[playerSpeedKey] ?: 1.0f,
            videoEnhancementMode = readVideoEnhancementMode(),
            externalDanmakuOn = this[playerExternalDanmakuOnKey] ?: true,
            autoNext = this[playerAutoNextKey] ?: true,
            autoPictureInPicture = this[playerAutoPictureInPictureKey] ?: true,
            danmakuShowTop = this[playerDanmakuShowTopKey] ?: true,
            danmakuShowBottom = this[playerDanmakuShowBottomKey] ?: true,
            danmakuShowScroll = this[playerDanmakuShowScrollKey] ?: true,
            danmakuDensity = XfdmDanmakuDensity.fromStoredValue(this[playerDanmakuDensityKey]),
            danmakuTextSize = XfdmDanmakuTextSize.fromStoredValue(this[playerDanmakuTextSizeKey]),
            danmakuDisplayArea = readDanmakuDisplayArea(),
            danmakuHitSelectEnabled = this[playerDanmakuHitSelectKey] ?: true,
            longPressSpeed = XfdmLongPressSpeed.fromStoredValue(this[playerLongPressSpeedKey]),
            videoAspect = XfdmVideoAspect.fromStoredValue(this[playerVideoAspectKey]),
        )
    }

    /**
     * Precedence: a saved area wins; otherwise a true older protect-subtitles flag gives
     * ThreeQuarters; otherwise fromStoredValue(null) decides.
     */
    private fun Preferences.readDanmakuDisplayArea(): XfdmDanmakuDisplayArea {
        val saved = this[playerDanmakuDisplayAreaKey]
        // 未保存显示区域时，沿用旧的防挡字幕开关：开启则视为 3/4 屏；
        // 用户一旦保存了任意区域，后续不再因防挡字幕开关覆盖。
        if (saved == null && this[playerDanmakuProtectSubtitlesKey] == true) {
            return XfdmDanmakuDisplayArea.ThreeQuarters
        }
        return XfdmDanmakuDisplayArea.fromStoredValue(saved)
    }

    /**
     * A missing key gives an empty string, which splits into one empty entry; toLongOrNull turns
     * it, and any malformed entry, into null, which is dropped, so the result is an empty list.
     */
    private fun Preferences.parseDanmakuBlocklist(): List<Long> {
        return this[danmakuLocalBlocklistKey].orEmpty()
            .split(',')
            .mapNotNull(String::toLongOrNull)
    }

    /**
     * A style that fromStoredValue does not recognise is handled like a missing one and falls back
     * to the older boolean.
     */
    private fun Preferences.resolveNavigationBarStyle(): XfdmNavigationBarStyle {
        return XfdmNavigationBarStyle.fromStoredValue(this[navigationBarStyleKey])
            ?: if (this[liquidGlassNavigationKey] == true) {
                XfdmNavigationBarStyle.LiquidGlass
            } else {
                XfdmNavigationBarStyle.Default
            }
    }

    private companion object {
        /**
         * acceptPrivacyPolicy stores this number as the accepted version.
         */
        const val currentPrivacyPolicyVersion = 2
        /**
         * These key strings are the names on disk; changing one makes values already stored under
         * the old name unreadable here.
         */
        val privacyPolicyAcceptedVersionKey = intPreferencesKey("privacy_policy_accepted_version")
        val crashReportingConsentKey = booleanPreferencesKey("privacy_crash_reporting_consent")
        val personalizedAdsConsentKey = booleanPreferencesKey("privacy_personalized_ads_consent")
        val personalizedAdsDefaultMigratedKey =
            booleanPreferencesKey("privacy_personalized_ads_default_on_migrated")
        val themeModeKey = stringPreferencesKey("theme_mode")
        val navigationBarStyleKey = stringPreferencesKey("navigation_bar_style")
        /**
         * Older key, read only by resolveNavigationBarStyle and never written by this class.
         */
        val liquidGlassNavigationKey = booleanPreferencesKey("liquid_glass_navigation")
        val playerDoubleTapSideSeekKey = booleanPreferencesKey("player_double_tap_side_seek")
        val playerLockHls1080pKey = booleanPreferencesKey("player_lock_hls_1080p")
        val playerLandscapeChromeHintSeenKey = booleanPreferencesKey("player_landscape_chrome_hint_seen")
        val appUpdateChannelKey = stringPreferencesKey("app_update_channel")
        val homePopupSuppressionDateKey = stringPreferencesKey("home_popup_announcement_suppression_date")
        val homePopupSuppressionIdsKey = stringSetPreferencesKey("home_popup_announcement_suppression_ids")
        val whatsNewLastSeenVersionKey = stringPreferencesKey("whats_new_last_seen_version")
        val clientTrustEnforcementModeKey = stringPreferencesKey("debug_client_trust_enforcement_mode")
        val mediaCacheLevelKey = stringPreferencesKey("media_cache_level")
        val onlineMediaCacheWifiOnlyKey = booleanPreferencesKey("online_media_cache_wifi_only")
        val offlineDownloadsWifiOnlyKey = booleanPreferencesKey("offline_downloads_wifi_only")
        val offlineDownloadsMaxParallelKey = intPreferencesKey("offline_downloads_max_parallel")
        val playerDanmakuOnKey = booleanPreferencesKey("player_danmaku_on")
        val playerDanmakuOpacityKey = floatPreferencesKey("player_danmaku_opacity")
        val playerSkipHeadTailKey = booleanPreferencesKey("player_skip_head_tail")
        val playerSpeedKey = floatPreferencesKey("player_speed")
        val playerVideoEnhancementModeKey = stringPreferencesKey("player_video_enhancement_mode")
        val playerVideoEnhancementOnKey = booleanPreferencesKey("player_video_enhancement_on")
        val playerExternalDanmakuOnKey = booleanPreferencesKey("player_external_danmaku_on")
        val playerAutoNextKey = booleanPreferencesKey("player_auto_next")
        val playerAutoPictureInPictureKey = booleanPreferencesKey("player_auto_picture_in_picture")
        val playerDanmakuShowTopKey = booleanPreferencesKey("player_danmaku_show_top")
        val playerDanmakuShowBottomKey = booleanPreferencesKey("player_danmaku_show_bottom")
        val playerDanmakuShowScrollKey = booleanPreferencesKey("player_danmaku_show_scroll")
        val playerDanmakuDensityKey = stringPreferencesKey("player_danmaku_density")
        val playerDanmakuTextSizeKey = stringPreferencesKey("player_danmaku_text_size")
        // 结构化显示区域；未设置时由防挡字幕开关推导（见 readDanmakuDisplayArea）。
        val playerDanmakuDisplayAreaKey = stringPreferencesKey("player_danmaku_display_area")
        // 旧键：仅在读取显示区域时用于迁移。
        val playerDanmakuProtectSubtitlesKey = booleanPreferencesKey("player_danmaku_protect_subtitles")
        val playerDanmakuHitSelectKey = booleanPreferencesKey("player_danmaku_hit_select")
        val playerLongPressSpeedKey = stringPreferencesKey("player_long_press_speed")
        val playerVideoAspectKey = stringPreferencesKey("player_video_aspect")
        val danmakuLocalBlocklistKey = stringPreferencesKey("danmaku_local_blocklist")
        val danmakuLocalReportedIdsKey = stringSetPreferencesKey("danmaku_local_reported_ids")
    }
}
