/*
 * Fourteen user-visible states of the self-update entry, running from checking through download,
 * verification and installation to failure.
 */
package com.obnetor.appupdate

/**
 * 自更新入口的用户可见状态。
 */
enum class AppUpdateUiMode {
    Idle,
    Checking,
    UpToDate,
    Optional,
    Required,
    Blocked,
    Integrity,
    ServiceUnavailable,
    Downloading,
    Verifying,
    AwaitingPermission,
    AwaitingConfirmation,
    Installing,
    Failed
}
