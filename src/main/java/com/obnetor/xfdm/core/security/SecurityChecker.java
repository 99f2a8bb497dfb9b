/*
 * Declares a named suspending check on a ClientTrustProofRequest; getName identifies the checker.
 */
package com.obnetor.xfdm.core.security;

import kotlin.coroutines.Continuation;

public interface SecurityChecker {
    // 安全检查器接口

    // 挂起函数：结果经由 Continuation 返回
    Object verify(ClientTrustProofRequest request, Continuation continuation);

    String getName();
}
