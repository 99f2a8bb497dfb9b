/*
 * Declares a suspending check on an Activity whose result returns through a Continuation.
 */
package com.obnetor.xfdm.core.security;

import android.app.Activity;

import kotlin.coroutines.Continuation;

public interface ActivityGuard {
    // ActivityGuard 接口：定义Activity安全验证的契约

    Object verifyActivity(Activity activity, Continuation continuation);
}
