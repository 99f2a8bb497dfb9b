/*
 * Lists the ways a WeChat binding attempt can fail, from missing auth through network errors.
 */
package com.obnetor.xfdm.domain.model.wechat

enum class WechatBindingFailureReason {
    AuthRequired,
    AlreadyBound,
    RateLimited,
    Misconfigured,
    Network,
    ServiceUnavailable,
    InvalidRequest,
    InvalidResponse,
    Unknown
}
