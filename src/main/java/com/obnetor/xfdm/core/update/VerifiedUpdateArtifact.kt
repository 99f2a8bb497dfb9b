/*
 * Pairs a downloaded artifact with the archive identity read from it.
 */
package com.obnetor.xfdm.core.update

data class VerifiedUpdateArtifact(
    val downloaded: DownloadedUpdateArtifact,
    val archive: ApkArchiveIdentity,
)
