/*
 * Withdraws privacy consent. On success it closes problem reporting, removes the task and kills
 * the process, and on failure it shows a short toast.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

import android.os.Process
import android.widget.Toast

internal suspend fun withdrawAndKill(activity: MainActivity) {
    val result = runCatching {
        activity.userPreferencesRepository.withdrawPrivacyPolicyConsent()
    }
    if (result.isSuccess) {
        // Closed first, because no code runs after killProcess.
        activity.problemReporter.close()
        activity.finishAndRemoveTask()
        Process.killProcess(Process.myPid())
    }
    if (result.isFailure) {
        Toast.makeText(activity, "撤回失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
