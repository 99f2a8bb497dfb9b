/*
 * Stages of a package install, from idle through user confirmation to installed, cancelled or
 * failed.
 */
package com.obnetor.xfdm.core.update

enum class PackageInstallStage {
    IDLE,
    AWAITING_UNKNOWN_SOURCES_PERMISSION,
    WRITING_SESSION,
    AWAITING_USER_CONFIRMATION,
    INSTALLING,
    INSTALLED,
    CANCELLED,
    FAILED_RECOVERABLE,
    FAILED_FINAL,
}
