/*
 * Writes every player setting from one XfdmPlayerSettings value into a preferences edit, so each
 * save overwrites the whole stored group together instead of one field at a time.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlayerSettings(settings: XfdmPlayerSettings) {
    this[UserPreferencesRepository.playerSkipHeadTailKey] = settings.skipHeadTail
    this[UserPreferencesRepository.playerDanmakuOnKey] = settings.danmakuOn
    this[UserPreferencesRepository.playerDanmakuHitSelectEnabledKey] = settings.danmakuHitSelectEnabled
    this[UserPreferencesRepository.playerAutoNextEnabledKey] = settings.autoNext
    this[UserPreferencesRepository.playerAutoPictureInPictureEnabledKey] = settings.autoPictureInPicture
    this[UserPreferencesRepository.playerSpeedKey] = settings.speed
    // Some settings are stored through their storedValue rather than directly, while speed and
    // opacity are written as they are.
    this[UserPreferencesRepository.playerLongPressSpeedKey] = settings.longPressSpeed.storedValue
    this[UserPreferencesRepository.playerDanmakuOpacityKey] = settings.danmakuOpacity
    this[UserPreferencesRepository.playerDanmakuDensityKey] = settings.danmakuDensity.storedValue
    this[UserPreferencesRepository.playerDanmakuTextSizeKey] = settings.danmakuTextSize.storedValue
    this[UserPreferencesRepository.playerDanmakuDisplayAreaKey] = settings.danmakuDisplayArea.storedValue
    this[UserPreferencesRepository.playerDanmakuShowScrollKey] = settings.danmakuShowScroll
    this[UserPreferencesRepository.playerDanmakuShowTopKey] = settings.danmakuShowTop
    this[UserPreferencesRepository.playerDanmakuShowBottomKey] = settings.danmakuShowBottom
    this[UserPreferencesRepository.playerVideoAspectKey] = settings.videoAspect.storedValue
    // The mode and the enabled flag below both come from this one field, so this edit leaves them
    // in agreement.
    this[UserPreferencesRepository.playerVideoEnhancementModeKey] = settings.videoEnhancementMode.storedValue
    // Enhancement counts as enabled for every mode except Off
    this[UserPreferencesRepository.playerVideoEnhancementEnabledKey] = settings.videoEnhancementMode != XfdmVideoEnhancementMode.Off
    this[UserPreferencesRepository.playerLandscapeChromeHintSeenKey] = settings.landscapeChromeHintSeen
    // This key is deleted on every save, so once settings are applied it no longer exists in the
    // stored preferences.
    this.remove(UserPreferencesRepository.playerExternalDanmakuOnKey)
}
