/*
 * Describes one update check's installation and trigger. Construction fails unless the ID is a
 * lowercase canonical UUID, the version code is positive, the SDK is 28 to 100, and any
 * application ID is a dotted package name.
 */
package app.update

import com.obnetor.xfdm.domain.model.update.AppUpdateChannel
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason

data class AppUpdateCheckContext(
    val installationId: String,
    val currentVersionCode: Int,
    val sdkInt: Int,
    val channel: AppUpdateChannel,
    val reason: AppUpdateCheckReason,
    val applicationId: String?,
) {
    /**
     * Recomputed on each read: only ClientTrustIntegrityRequired yields a value, and every other
     * reason gives null.
     */
    val integrityHint: String?
        get() = if (reason == AppUpdateCheckReason.ClientTrustIntegrityRequired) "integrity" else null

    init {
        require(uuidPattern.matches(installationId)) { "Installation ID must be a canonical UUID" }
        require(currentVersionCode > 0) { "Current version code must be positive" }
        require(sdkInt in 28..100) { "SDK must be in the supported update-check range" }
        require(applicationId == null || packageNamePattern.matches(applicationId)) {
            "Application ID must be a valid Java package name"
        }
    }

    companion object {
        private val uuidPattern = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        /**
         * Needs two or more lowercase segments, e.g. com.example passes but com does not.
         */
        private val packageNamePattern = Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$")
    }
}
