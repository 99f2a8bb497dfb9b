/*
 * Facts read from one APK archive, with signer certificates as hex SHA-256 digests.
 */
package com.obnetor.xfdm.core.update

data class ApkArchiveIdentity(
    val packageName: String,
    val versionCode: Long,
    val minSdk: Int,
    val currentSignerSha256s: Set<String>,
    val signingLineageSha256s: Set<String>,
    val hasMultipleSigners: Boolean,
)
