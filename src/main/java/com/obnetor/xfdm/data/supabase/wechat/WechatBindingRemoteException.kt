/*
 * Unchecked exception that carries a WechatBindingFailureReason and can wrap the underlying cause.
 */
package com.obnetor.xfdm.data.supabase.wechat

import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason

class WechatBindingRemoteException(
    val reason: WechatBindingFailureReason,
    cause: Throwable? = null,
) : RuntimeException(cause)
