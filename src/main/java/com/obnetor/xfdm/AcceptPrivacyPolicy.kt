/*
 * Records privacy policy acceptance and silently discards any exception the repository throws.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

internal suspend fun acceptPrivacyPolicy(activity: MainActivity) {
    runCatching { activity.userPreferencesRepository.acceptPrivacyPolicy() }
}
