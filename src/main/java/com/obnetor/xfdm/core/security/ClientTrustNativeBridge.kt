package com.obnetor.xfdm.core.security

import kotlin.jvm.JvmStatic

/**
 * Native boundary for Client Trust proofs.
 */
internal object ClientTrustNativeBridge {
    /**
     * The library loads on first use of this object, so a missing library throws from the first
     * call, which callers catch.
     */
    init {
        System.loadLibrary("xfdm_trust")
    }

    @JvmStatic
    external fun buildKeyId(): String

    @JvmStatic
    external fun createSessionProof(
        challenge: String,
        installationId: String,
        packageName: String,
        versionCode: Int,
        channel: String,
        timestampEpochSeconds: Long,
        // The app's applicationInfo.sourceDir, or "" when it is not known.
        corroboratingSourceDir: String,
    ): Array<String>
}
