/*
 * Pairs a downloaded APK file with the descriptor it was fetched against.
 */
package com.obnetor.xfdm.core.update

import java.io.File

data class DownloadedUpdateArtifact(
    val descriptor: UpdateArtifactDescriptor,
    val file: File,
)
