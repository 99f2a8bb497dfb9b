package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes two keys. Any style other than LiquidGlass stores false in the liquid-glass flag.
 */
internal fun setNavigationBarStyle(
    preferences: MutablePreferences,
    style: XfdmNavigationBarStyle,
) {
    preferences[UserPreferencesRepository.companionKey().navigationBarStyleKey()] = style.storedValue
    // Also keeps the boolean liquid-glass flag in sync with the chosen style.
    preferences[UserPreferencesRepository.companionKey().liquidGlassEnabledKey()] =
        style == XfdmNavigationBarStyle.LiquidGlass
}
