/*
 * Stores the crash reporting consent flag as given in the mutable preferences under its key.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCrashReportingConsent(
    preferences: MutablePreferences,
    consented: Boolean,
) {
    preferences[UserPreferencesRepository.companionKey().crashReportingConsentKey()] = consented
}
