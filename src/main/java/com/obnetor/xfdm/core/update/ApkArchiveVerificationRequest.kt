/*
 * Bundles an update descriptor with the installed version code and the device SDK level.
 */
package com.obnetor.xfdm.core.update

data class ApkArchiveVerificationRequest(
    val descriptor: UpdateArtifactDescriptor,
    val currentVersionCode: Long,
    val deviceSdk: Int,
)
