/*
 * Holds one update-check answer and rejects, at construction with IllegalArgumentException, any
 * inconsistent combination: Optional and Required decisions need a release, None must not have
 * one, and a minimum version, if set, must be positive.
 */
package app.update

import com.obnetor.xfdm.domain.model.update.AppUpdateDecision
import com.obnetor.xfdm.domain.model.update.AppUpdateRecoveryAction
import com.obnetor.xfdm.domain.model.update.AppUpdateRequiredBy

data class AppUpdate(
    val decision: AppUpdateDecision,
    val reasonCode: String,
    val minimumVersionCode: Int?,
    val requiredBy: AppUpdateRequiredBy?,
    val recoveryAvailable: Boolean,
    val recoveryAction: AppUpdateRecoveryAction?,
    val release: AppUpdateRelease?,
) {
    init {
        require(reasonCodePattern.matches(reasonCode)) { "Update reason code is invalid" }
        require(minimumVersionCode == null || minimumVersionCode > 0) {
            "Minimum version code must be positive"
        }
        // Passes when the decision is neither Optional nor Required, or when a release is present;
        // any other decision value is left unchecked here.
        require(decision != AppUpdateDecision.Optional && decision != AppUpdateDecision.Required || release != null) {
            "$decision update must include a release"
        }
        require(decision != AppUpdateDecision.None || release == null) {
            "No-update decision must not include a release"
        }
    }

    companion object {
        /**
         * Accepts 2 to 80 uppercase letters, digits or underscores; a lowercase letter or a single
         * character fails.
         */
        private val reasonCodePattern = Regex("^[A-Z0-9_]{2,80}$")
    }
}
