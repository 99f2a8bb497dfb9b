package com.obnetor.xfdm.core.security

import kotlin.jvm.JvmStatic

/**
 * Native boundary for signed Ad-Free permits.
 */
internal object AdFreePermitNativeBridge {
    init {
        System.loadLibrary("xfdm_trust")
    }

    /**
     * Returns a pipe-separated answer; NativeAdFreePermitVerifier lists the two accepted shapes
     * and rejects the rest.
     */
    @JvmStatic
    external fun verify(
        permit: String,
        expectedAccountId: String,
        expectedInstallationId: String,
    ): String

    /** Comma-separated ids reported by the native library. */
    @JvmStatic
    external fun installedKids(): String
}
