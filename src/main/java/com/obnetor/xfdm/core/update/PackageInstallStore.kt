/*
 * Stores one PackageInstallState in a private shared-preferences file and reads it back. Fields
 * that can be null are written as sentinels: -1 for the session id and Int.MIN_VALUE for the
 * status. loadState turns these back into null, so a real session id of -1 also loads as null.
 */
package com.obnetor.xfdm.core.update

import android.content.Context
import androidx.core.content.edit

class PackageInstallStore(
    context: Context,
) {
    private val preferences =
        context.getSharedPreferences(
            "xfdm_package_install",
            Context.MODE_PRIVATE,
        )

    fun loadState(): PackageInstallState =
        PackageInstallState(
            stage =
                runCatching {
                    // A missing or unknown stage name makes valueOf throw, and runCatching then
                    // falls back to IDLE.
                    PackageInstallStage.valueOf(preferences.getString(KEY_STAGE, "IDLE").orEmpty())
                }.getOrDefault(PackageInstallStage.IDLE),
            sessionId = preferences.getInt(KEY_SESSION_ID, -1).takeIf { it != -1 },
            artifactPath = preferences.getString(KEY_ARTIFACT_PATH, null),
            status = preferences.getInt(KEY_STATUS, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            message = preferences.getString(KEY_MESSAGE, null),
        )

    fun saveState(state: PackageInstallState) {
        // commit = true writes synchronously instead of queuing the write, so the data is written
        // before saveState returns.
        preferences.edit(commit = true) {
            putString(KEY_STAGE, state.stage.name)
            putInt(KEY_SESSION_ID, state.sessionId ?: -1)
            // Putting a null string removes the key, so loadState reads null again.
            putString(KEY_ARTIFACT_PATH, state.artifactPath)
            putInt(KEY_STATUS, state.status ?: Int.MIN_VALUE)
            putString(KEY_MESSAGE, state.message)
        }
    }

    private companion object {
        const val KEY_STAGE = "stage"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_ARTIFACT_PATH = "artifact_path"
        const val KEY_STATUS = "status"
        const val KEY_MESSAGE = "message"
    }
}
