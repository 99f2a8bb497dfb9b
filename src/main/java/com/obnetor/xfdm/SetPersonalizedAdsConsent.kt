/*
 * Stores the personalized-ads consent flag and swallows any failure without giving feedback.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

internal suspend fun setPersonalizedAdsConsent(
    activity: MainActivity,
    enabled: Boolean,
) {
    runCatching { activity.userPreferencesRepository.setPersonalizedAdsConsent(enabled = enabled) }
}
