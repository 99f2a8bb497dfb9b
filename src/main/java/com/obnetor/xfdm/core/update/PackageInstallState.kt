package com.obnetor.xfdm.core.update

/**
 * Immutable state for the package install flow.
 */
data class PackageInstallState(
    val stage: PackageInstallStage,
    val sessionId: Int? = null,
    val artifactPath: String? = null,
    val status: Int? = null,
    val message: String? = null,
)
