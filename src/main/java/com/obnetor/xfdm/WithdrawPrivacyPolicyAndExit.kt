/*
 * Withdraws consent and ignores any failure. It then always closes problem reporting and finishes
 * the task without killing the process.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

internal suspend fun withdrawPrivacyPolicyAndExit(activity: MainActivity) {
    runCatching { activity.userPreferencesRepository.withdrawPrivacyPolicyConsent() }
    activity.problemReporter.close()
    activity.finishAndRemoveTask()
}
