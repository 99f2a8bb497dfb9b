/*
 * Contract for checking an Activity that suspends until a CaptchaResult is ready.
 */
package com.obnetor.xfdm.core.security

import android.app.Activity

interface ActivityGuard {
    // ActivityGuard 接口：定义Activity安全验证的契约

    suspend fun verifyActivity(activity: Activity): CaptchaResult
}
