/*
 * Reasons carried by UpdateSecurityException; SecureUpdateDownloader raises REDIRECT_REJECTED,
 * INVALID_DOWNLOAD_RESPONSE and SIZE_MISMATCH directly.
 */
package com.obnetor.xfdm.core.update

public enum class UpdateFailureCode {
    INVALID_URL,
    REDIRECT_REJECTED,
    INVALID_DOWNLOAD_RESPONSE,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    ARCHIVE_UNREADABLE,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    VERSION_NOT_NEWER,
    SDK_MISMATCH,
    SDK_INCOMPATIBLE,
    SIGNER_MISMATCH,
    SIGNER_PIN_MISSING,
    INSTALL_PERMISSION_REQUIRED,
    INSTALL_SESSION_FAILED,
}
